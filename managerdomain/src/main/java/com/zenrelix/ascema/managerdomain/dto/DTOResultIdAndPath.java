package com.zenrelix.ascema.managerdomain.dto;

/**
 * Id, file path, quarantine path and task of a stored result, built by a JPQL constructor
 * expression for the quarantine pages; the quarantine path is "" for results not quarantined.
 */
public class DTOResultIdAndPath {

    private final Long id;
    private final String filePath;
    private final String quarantinedPath;
    private final String taskId;

    /**
     * The argument order must match the select list. No parameter is primitive, so a null column
     * is passed through, and a null quarantinedPath is not turned into an empty one.
     */
    public DTOResultIdAndPath(Long id, String filePath, String quarantinedPath, String taskId) {
        this.id = id;
        this.filePath = filePath;
        this.quarantinedPath = quarantinedPath;
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getQuarantinedPath() {
        return quarantinedPath;
    }

    public String getTaskId() {
        return taskId;
    }
}
