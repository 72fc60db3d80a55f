package com.zenrelix.ascema.core.jobrunner;

/**
 * A job lost its connection to the platform it searches; the agent stops it, keeping its place.
 */
public class LostConnectionEvent {

    /**
     * The job's task instance id.
     */
    private final String jobId;
    private final String reason;

    /**
     * Both values are kept as they are given and are not checked, so either may be null or empty.
     */
    public LostConnectionEvent(String jobId, String reason) {
        this.jobId = jobId;
        this.reason = reason;
    }

    public String getJobId() {
        return jobId;
    }

    public String getReason() {
        return reason;
    }
}
