package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.logging.Logger;

/**
 * The Confluence part of an Atlassian search: the spaces' pages, blog posts, comments and
 * attachments.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it logs why and
 * reports the job failed with the reason. The manager keeps a job's first finished state, so
 * the Atlassian search's later done does not hide the failure.
 */
public class ConfluenceSearchJobRunner extends BaseAtlassianSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfluenceSearchJobRunner.class.getName());

    private final TopLevel topLevel;
    private final ConfluenceCache cache;
    private final ConfluencePermissionsUndoStore undoStore;
    private final ActionsPerformedStore performedStore;

    public ConfluenceSearchJobRunner(WorkPackage wp, TopLevel topLevel, ConfluenceCache cache,
            ConfluencePermissionsUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp);
        this.topLevel = topLevel;
        this.cache = cache;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
    }

    @Override
    public void run() {
        LOG.warning("Confluence search of job " + job.getDisplayName() + ": " + NoAtlassianConnectionException.NOT_YET_DONE);
        notifyFailed(null, NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
