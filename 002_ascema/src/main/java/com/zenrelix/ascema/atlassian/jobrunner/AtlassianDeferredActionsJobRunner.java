package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job of an Atlassian agent: applies (or undoes) a search's actions on the
 * items the manager lists, once the user has approved them.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then a job sent to it
 * fails, with a log line, and the manager is told why.
 */
public class AtlassianDeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianDeferredActionsJobRunner.class.getName());

    private final ConfluencePermissionsUndoStore confluenceUndoStore;
    private final SimpleUndoStore undoStore;
    private final ActionsPerformedStore performedStore;

    public AtlassianDeferredActionsJobRunner(WorkPackage wp, ConfluencePermissionsUndoStore confluenceUndoStore,
            SimpleUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp);
        this.confluenceUndoStore = confluenceUndoStore;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Deferred actions of job {0}: {1}",
                new Object[]{job.getDisplayName(), NoAtlassianConnectionException.NOT_YET_DONE});
        notifyFailed(null, NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
