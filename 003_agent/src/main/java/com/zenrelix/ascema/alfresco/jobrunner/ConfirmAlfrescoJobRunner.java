package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The confirm job runner of a Alfresco agent. Not yet written: the Alfresco connector issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class ConfirmAlfrescoJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmAlfrescoJobRunner.class.getName());

    public ConfirmAlfrescoJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Alfresco jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Alfresco jobs are not supported by this agent yet");
    }
}
