package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.actions.HostAndPath;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

/**
 * Performs a job's actions on the items of a platform, and undoes them. Which actions were
 * performed for which task is kept in the store, so a task run again does not act twice.
 */
public abstract class BaseActionator {

    protected final WorkPackage workPack;
    protected final Job job;
    protected final ActionsPerformedStore actionsPerformedStore;

    protected BaseActionator(WorkPackage wp, ActionsPerformedStore actionsPerformedStore) {
        this.workPack = wp;
        // The job is read from the work package once, so this class and the package always hold
        // the same job.
        this.job = wp.job();
        this.actionsPerformedStore = actionsPerformedStore;
    }

    /**
     * Whether the job leaves the path alone: it is one of the job's ignored paths on the host, or
     * below one.
     */
    protected boolean isActionIgnorePath(String host, String path) {
        // A job with no ignore paths set ignores nothing.
        return job.getActionIgnorePathsOpt()
                .map(paths -> paths.alreadyContained(new HostAndPath(host, path)))
                .orElse(false);
    }
}
