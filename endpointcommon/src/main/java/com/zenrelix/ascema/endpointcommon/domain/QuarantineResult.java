package com.zenrelix.ascema.endpointcommon.domain;

/**
 * The outcome of a quarantine command on one file. It starts as a success with no reason;
 * fail marks it failed.
 */
public class QuarantineResult extends BaseResult {

    private static final long serialVersionUID = 1L;

    /**
     * What was done to the file; ERROR when the command's action was not known.
     */
    public enum TYPE {
        QUARANTINED,
        DELETED,
        REVERTED,
        ERROR
    }

    private final TYPE type;
    private final String groupName;
    /**
     * The one stored result to update, or -1 to update every result for the device and path.
     */
    private final Long searchResultId;
    /**
     * Only fail sets this to false. The set methods turn it back to true but leave failureReason
     * as it was.
     */
    private boolean success = true;
    private String failureReason = "";
    private String quarantinePath = "";
    private String revertedPath = "";

    public QuarantineResult(TYPE type, Job job, String deviceName, String filePath, String groupName, Long searchResultId) {
        super(ResultType.QUARANTINE_RESULT, job, deviceName, filePath, "", "");
        this.type = type;
        this.groupName = groupName;
        this.searchResultId = searchResultId;
    }

    /**
     * May be called more than once; the last reason given is kept.
     */
    public void fail(String reason) {
        this.success = false;
        this.failureReason = reason;
    }

    /**
     * The action succeeded but the user should be told something; the message is given as the
     * reason.
     */
    public void warn(String message) {
        // Leaves success as it is, so a warning given after fail keeps the result failed but
        // replaces its reason.
        this.failureReason = message;
    }

    /**
     * @param quarantinePath where the quarantined copy now lies
     */
    public void setQuarantined(String quarantinePath) {
        this.success = true;
        this.quarantinePath = quarantinePath;
    }

    /**
     * A deletion leaves no path to record, so only the success flag is set.
     */
    public void setDeleted() {
        this.success = true;
    }

    /**
     * @param revertedPath where the file was put back, which differs from the file path when
     * that name was taken
     */
    public void setReverted(String revertedPath) {
        this.success = true;
        this.revertedPath = revertedPath;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * @return the bulk group the command belonged to, empty for a single command
     */
    public String getGroupName() {
        return groupName;
    }

    public Long getSearchResultId() {
        return searchResultId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getQuarantinePath() {
        return quarantinePath;
    }

    public String getRevertedPath() {
        return revertedPath;
    }
}
