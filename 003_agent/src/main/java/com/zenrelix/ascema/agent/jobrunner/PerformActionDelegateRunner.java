package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The job that performs the actions chosen on a search's results. No platform of this agent acts
 * through it yet (endpoint files are acted on by quarantine jobs, cloud items by their deferred
 * action jobs): the job fails, and the manager is told so.
 */
public class PerformActionDelegateRunner extends BaseDelegateRunner {

    private static final Logger LOG = Logger.getLogger(PerformActionDelegateRunner.class.getName());

    public PerformActionDelegateRunner(WorkPackage wp) {
        delegatedRunner = new BaseJobRunner(wp) {
            @Override
            public void run() {
                LOG.log(Level.WARNING, "Perform actions jobs are not supported by this agent: {0}", job.getDisplayName());
                notifyFailed(null, "Perform actions jobs are not supported by this agent");
            }
        };
    }
}
