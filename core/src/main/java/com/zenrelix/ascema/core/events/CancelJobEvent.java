package com.zenrelix.ascema.core.events;

/**
 * The manager cancels a running job.
 */
public class CancelJobEvent {

    /**
     * The job's task instance id.
     */
    private final String jobId;

    /**
     * The id is kept as given, and a null id is not refused.
     */
    public CancelJobEvent(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
