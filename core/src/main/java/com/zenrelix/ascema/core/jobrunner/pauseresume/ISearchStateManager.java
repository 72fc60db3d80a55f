package com.zenrelix.ascema.core.jobrunner.pauseresume;

import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;

/**
 * Keeps the place of each search job, by task instance id, so a paused job (or one stopped when
 * the agent stopped) carries on where it was when the manager sends it again.
 */
public interface ISearchStateManager {

    /**
     * The job's state: the one kept in memory, or else the one saved when the job was paused,
     * or else a new one.
     */
    SearchState getState(IEndpointClientFac serverCon, Job job);

    /**
     * Saves the job's state so it outlives the agent; a complete state is dropped instead.
     */
    void save(String taskId);

    /**
     * Saves every job's state, as when the agent stops.
     */
    void saveAll();

    /**
     * The job ran to its end: its state is dropped.
     */
    void done(String taskId);

    /**
     * The job was cancelled: its state is dropped, so running it again starts afresh.
     */
    void removeCanceled(String taskId);

    /**
     * Deletes every saved state. Jobs that were paused at that time would start afresh when they
     * are sent again.
     */
    void deleteAllSavedForTesting();
}
