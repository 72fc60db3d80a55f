package com.zenrelix.ascema.endpointcommon.domain;

/**
 * State of one job on one device.
 *
 * <p>Stored by ordinal (JobDeviceState) and sent to clients as a number, so constants keep their
 * order and new ones go at the end.
 */
public enum JobState {
    NOT_STARTED,
    RUNNING,
    CANCELLED,
    DONE,
    FAILED,
    /** The device could not take the job, for example it was offline or removed. */
    NOT_AVAILABLE,
    PAUSED,
    PAUSED_QUIET_TIME,
    /** A paused job sent to its device again, before the device reports it running. */
    RESUMING,
    /**
     * Last constant, ordinal 9. New states go after it.
     */
    LOST_CLOUD_CONNECTION;

    /**
     * Done, failed and cancelled jobs are over: they take no further updates, except a protect
     * job.
     */
    public boolean isFinished() {
        // NOT_AVAILABLE and LOST_CLOUD_CONNECTION do not count as finished here. Use
        // isFinishedOrUnavailable to include NOT_AVAILABLE.
        return this == DONE || this == FAILED || this == CANCELLED;
    }

    /**
     * Counts a job as over when its device is not available, for instances that do not wait for
     * offline devices.
     */
    public boolean isFinishedOrUnavailable() {
        return isFinished() || this == NOT_AVAILABLE;
    }

    /**
     * Only DONE: a failed or cancelled job did not run to its end.
     */
    public boolean ranToCompletion() {
        return this == DONE;
    }

    /**
     * A resuming job counts as running, so it is neither started twice nor left out of quiet time
     * pauses.
     */
    public boolean isRunning() {
        return this == RUNNING || this == RESUMING;
    }

    public boolean isPaused() {
        // Both kinds of pause count. RESUMING is counted by isRunning instead, never as paused.
        return this == PAUSED || this == PAUSED_QUIET_TIME;
    }

    public boolean isCancelled() {
        return this == CANCELLED;
    }

    public boolean isCloudConnectionLost() {
        return this == LOST_CLOUD_CONNECTION;
    }
}
