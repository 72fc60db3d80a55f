package com.zenrelix.ascema.core.events;

/**
 * The manager pauses a running job, by hand or because the device's quiet time began.
 */
public class PauseJobEvent {

    /**
     * The job's task instance id.
     */
    private final String jobId;
    /**
     * True when the device's quiet time began, false when the job was paused by hand.
     */
    private final boolean forQuietTime;

    public PauseJobEvent(String jobId, boolean forQuietTime) {
        this.jobId = jobId;
        this.forQuietTime = forQuietTime;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isForQuietTime() {
        return forQuietTime;
    }
}
