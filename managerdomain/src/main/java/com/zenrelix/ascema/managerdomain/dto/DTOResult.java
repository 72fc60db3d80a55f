/*
 * Holds one stored search result as twelve values that are fixed at construction and read back
 * only through getters. There are no setters and no other behaviour. DTORetrievalResult extends
 * it, adds a repository path, and passes the shared twelve values up through this constructor.
 */
package com.zenrelix.ascema.managerdomain.dto;

import java.time.Instant;

/**
 * Light form of a stored search result, built by a JPQL constructor expression; the constructor
 * argument order is the order the queries use.
 */
public class DTOResult {

    /**
     * Boxed, so the getter hands back exactly what the query supplied, including null; callers
     * that unbox it to long must allow for that.
     */
    private final Long id;
    private final String userId;
    private final String deviceId;
    private final String filePath;
    private final String deviceName;
    private final String owner;
    private final String userStr;
    private final String lastModifiedBy;
    private final String area;
    private final Instant eventDate;
    private final String taskInstanceId;
    private final String link;

    /**
     * Arguments are matched by position and type. Reordering or retyping them breaks every query
     * that selects into this class, and also the call from DTORetrievalResult, which forwards its
     * first twelve arguments in this same order.
     */
    public DTOResult(Long id, String userId, String deviceId, String filePath, String deviceName,
            String owner, String userStr, String lastModifiedBy, String area, Instant eventDate,
            String taskInstanceId, String link) {
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.filePath = filePath;
        this.deviceName = deviceName;
        this.owner = owner;
        this.userStr = userStr;
        this.lastModifiedBy = lastModifiedBy;
        this.area = area;
        this.eventDate = eventDate;
        this.taskInstanceId = taskInstanceId;
        this.link = link;
    }

    public Long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOwner() {
        return owner;
    }

    public String getUserStr() {
        return userStr;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public String getArea() {
        return area;
    }

    public Instant getEventDate() {
        return eventDate;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getLink() {
        return link;
    }
}
