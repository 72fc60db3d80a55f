package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job runner of a Google Workspace agent. Not yet written: the Google Workspace connector issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class ConfirmGoogleJobrunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmGoogleJobrunner.class.getName());

    public ConfirmGoogleJobrunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Google Workspace jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Google Workspace jobs are not supported by this agent yet");
    }
}
