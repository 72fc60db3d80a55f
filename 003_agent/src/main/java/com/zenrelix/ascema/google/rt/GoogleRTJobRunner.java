package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The real time protection job runner of a Google Workspace agent. Not yet written: the Google Workspace connector issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class GoogleRTJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(GoogleRTJobRunner.class.getName());

    public GoogleRTJobRunner(WorkPackage wp, GoogleFileCache cache, ActionsPerformedStore actionsStore, SimpleUndoStore undoStore, GooglePermissionsUndoStore permissionsUndoStore) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Google Workspace jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Google Workspace jobs are not supported by this agent yet");
    }
}
