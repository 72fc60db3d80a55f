package com.zenrelix.ascema.core.jobrunner;

/**
 * Why a running job is stopped.
 */
public enum StopReason {
    /**
     * The manager cancelled the job; its place is not kept.
     */
    CANCEL,
    /**
     * The job was paused by hand, or by the agent when its settings changed; it carries on where
     * it was when the manager sends it again.
     */
    PAUSE,
    /**
     * The device's quiet time began; the job carries on when it ends.
     */
    QUIET_TIME,
    /**
     * The platform a cloud job searches cannot be reached.
     */
    LOST_CONNECTION
}
