package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job runner of a Office 365 agent. Not yet written: the Office 365 connector issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class O365DeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(O365DeferredActionsJobRunner.class.getName());

    public O365DeferredActionsJobRunner(WorkPackage wp, SimpleUndoStore undoStore, ActionsPerformedStore actionsStore, O365PermissionUndoStore permissionsUndoStore) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Office 365 jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Office 365 jobs are not supported by this agent yet");
    }
}
