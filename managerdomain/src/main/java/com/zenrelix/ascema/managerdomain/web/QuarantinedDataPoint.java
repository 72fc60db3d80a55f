/*
 * Mutable bean describing one quarantined file: its file path, quarantined path, task id, search
 * result id and an in-flight flag. It is either built from a DTOResultIdAndPath or created empty
 * and filled through setters.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath;

import java.io.Serializable;

/**
 * Contains all necessary information to display to front end and to interact with the backend (to,for example)
 * restore a file
 *
 */
public class QuarantinedDataPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
    private String quarantinedPath;
    private String taskId;
    /**
     * This is a boxed Long so that it can be null; the no-argument constructor leaves both it and
     * taskId null.
     */
    private Long searchResultId;
    private boolean hasInFlight;


    /**
     * Both paths start as empty strings rather than null.
     */
    public QuarantinedDataPoint() {
        this.filePath = "";
        this.quarantinedPath = "";
        this.hasInFlight = false;
    }

    /**
     * Copies the DTO's two paths, task id and id, with the id becoming searchResultId. hasInFlight
     * is not set here and keeps its field default of false.
     */
    public QuarantinedDataPoint(DTOResultIdAndPath dto) {
        this.filePath = dto.getFilePath();
        this.quarantinedPath = dto.getQuarantinedPath();
        this.taskId = dto.getTaskId();
        this.searchResultId = dto.getId();
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getQuarantinedPath() {
        return quarantinedPath;
    }

    public void setQuarantinedPath(String quarantinedPath) {
        this.quarantinedPath = quarantinedPath;
    }

    public Long getSearchResultId() {
        return searchResultId;
    }

    public void setSearchResultId(Long searchResultId) {
        this.searchResultId = searchResultId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isHasInFlight() {
        return hasInFlight;
    }

    public void setHasInFlight(boolean hasInFlight) {
        this.hasInFlight = hasInFlight;
    }
}
