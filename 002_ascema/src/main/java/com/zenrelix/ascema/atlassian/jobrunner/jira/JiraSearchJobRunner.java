package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.logging.Logger;

/**
 * The Jira part of an Atlassian search: the projects' issues, comments and attachments.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it logs why and
 * reports the job failed with the reason. The manager keeps a job's first finished state, so
 * the Atlassian search's later done does not hide the failure.
 */
public class JiraSearchJobRunner extends BaseAtlassianSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(JiraSearchJobRunner.class.getName());

    private final JiraCache cache;
    private final SimpleUndoStore secLevelUndo;
    private final ActionsPerformedStore performedStore;
    private final TopLevel topLevel;

    public JiraSearchJobRunner(WorkPackage wp, JiraCache cache, SimpleUndoStore secLevelUndo,
            ActionsPerformedStore performedStore, TopLevel topLevel) {
        super(wp);
        this.cache = cache;
        this.secLevelUndo = secLevelUndo;
        this.performedStore = performedStore;
        this.topLevel = topLevel;
    }

    @Override
    public void run() {
        LOG.warning("Jira search of job " + job.getDisplayName() + ": " + NoAtlassianConnectionException.NOT_YET_DONE);
        notifyFailed(null, NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
