package com.zenrelix.ascema.core.jobrunner;

/**
 * A piece of a running job (a sub-job, an iterator over one root, a monitor thread) that the job
 * stops with itself.
 */
public interface IStoppable {

    /**
     * Asks the piece to stop soon; it does not wait for it.
     *
     * @param info more on the reason, e.g. why a connection was lost; may be empty
     */
    void stop(StopReason reason, String info);
}
