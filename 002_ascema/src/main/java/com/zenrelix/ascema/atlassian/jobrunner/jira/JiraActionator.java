package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;

/**
 * Applies a search's actions (labels, security levels) to a Jira issue.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then it throws
 * NoAtlassianConnectionException, which its callers log and send the results without an action
 * result.
 */
public class JiraActionator {

    private final WorkPackage workPack;
    private final SimpleUndoStore undoStore;
    private final ActionsPerformedStore performedStore;

    public JiraActionator(WorkPackage wp, SimpleUndoStore undoStore, ActionsPerformedStore performedStore) {
        this.workPack = wp;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
    }

    public ActionResult doActionFromIssue(Issue issue, String path, List<Action> actions, JiraRest rest,
            String taskId) throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
