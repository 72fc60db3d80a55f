package com.zenrelix.ascema.managerdomain.dto;

/**
 * The few fields of a stored result that the ignore pattern report needs, built by a JPQL
 * constructor expression.
 */
public class DTOResultIgnore {

    private final Long id;
    private final String deviceId;
    private final String filePath;
    private final String area;

    /**
     * The argument order must match the select list of the report query. Each value may be null,
     * since none is primitive.
     */
    public DTOResultIgnore(Long id, String deviceId, String filePath, String area) {
        this.id = id;
        this.deviceId = deviceId;
        this.filePath = filePath;
        this.area = area;
    }

    public Long getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getArea() {
        return area;
    }
}
