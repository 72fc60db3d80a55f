package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.JobState;

/**
 * A job the agent runs, as the agent's job runner sees it.
 */
public interface IJobRunnerDelegate {

    /**
     * Stops the job and tells the manager the state it is left in.
     *
     * @param info more on the reason; may be empty
     */
    void stopJob(StopReason reason, String info);

    /**
     * Tells the manager the job runs, as when it is sent again while running.
     */
    void notifyStart();

    /**
     * This is the job's current state, the one that stopJob and notifyStart report to the manager.
     */
    JobState getState();
}
