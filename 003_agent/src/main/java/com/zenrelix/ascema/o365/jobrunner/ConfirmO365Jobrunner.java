package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job runner of a Office 365 agent. Not yet written: the Office 365 connector issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class ConfirmO365Jobrunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmO365Jobrunner.class.getName());

    public ConfirmO365Jobrunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Office 365 jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Office 365 jobs are not supported by this agent yet");
    }
}
