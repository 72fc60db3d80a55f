/*
 * Performs and reverses a search's Jira actions on one issue: actFromPathAndConfirmPath opens a
 * connection, finds the issue from the first segment of the confirm path and hands over to
 * doActionFromIssue or undoFromIssue. Label actions are recorded per task, issue and action text
 * in the inherited performed-actions store, so a repeated run does not add them again. The
 * security level action instead saves the prior level in the undo store, which the undo reads back
 * and then deletes. Each label or security level action reports ok, fail or n/a on the
 * ActionResult.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies a search's actions (labels, security levels) to a Jira issue, and undoes them. The
 * security level an issue had before a task's first change of it is kept in the
 * {@link SimpleUndoStore} ("" for none) and restored by the undo.
 */
public class JiraActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(JiraActionator.class.getName());

    private static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA);

    private final SimpleUndoStore undoStore;

    public JiraActionator(WorkPackage wp, SimpleUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp, performedStore);
        this.undoStore = undoStore;
    }

    public ActionResult doActionFromIssue(Issue issue, String path, List<Action> actions, JiraRest rest,
            String taskId) throws NoAtlassianConnectionException, FiveHundredException {
        // The true flag marks a perform result, as the isPerform argument does in
        // actFromPathAndConfirmPath; each action below then marks it ok or failed.
        ActionResult ret = new ActionResult(AREA, true, actions, path);
        // Paths on the host's action ignore list are marked ignored before any event is posted or
        // any call to Jira is made.
        if (isActionIgnorePath(rest.getHost(), path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
            return ret;
        }
        // Posted once per issue, before any change, naming the issue id and the Jira area.
        EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), AREA));
        for (Action act : actions) {
            if (act.getType() == ActionType.JIRA_LABEL) {
                // A label this task already added counts as done without a new call, so rerunning
                // a task does not add it twice.
                if (actionsPerformedStore.isAlreadyPerformed(taskId, issue.getId(), act.toString())) {
                    ret.ok();
                } else if (rest.addLabel(issue, act.getValue())) {
                    // Recorded only after Jira accepted the label, so a failed add is tried again
                    // on the next run.
                    actionsPerformedStore.putPerformed(taskId, issue.getId(), act.toString());
                    ret.ok();
                } else {
                    ret.fail("Failed to add label");
                }
            } else if (act.getType() == ActionType.JIRA_RESTRICT_TO_SEC_LEVEL) {
                // Only the first change within a task saves the old level; a second run would
                // otherwise overwrite it with the level this task set, and the undo could no
                // longer restore the original one.
                if (undoStore.get(taskId, issue.getId()).isEmpty()) {
                    undoStore.put(taskId, issue.getId(), rest.getSecurityLevel(issue));
                }
                // The level is set on every run, as no performed record is kept for this action
                // type.
                if (rest.setSecurityLevel(issue, act.getValue())) {
                    ret.ok();
                } else {
                    ret.fail("Failed to set the security level");
                }
            }
        }
        return ret;
    }

    /**
     * Removes the labels and restores the security level the task's actions changed.
     */
    ActionResult undoFromIssue(Issue issue, String path, List<Action> actions, JiraRest rest, String taskId)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The false flag marks an undo result.
        ActionResult ret = new ActionResult(AREA, false, actions, path);
        EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), AREA));
        for (Action act : actions) {
            if (act.getType() == ActionType.JIRA_LABEL) {
                // Removal is tried for each label action whether or not this task added it; a
                // success is recorded with putUndo under the same task, issue and action text.
                if (rest.removeLabel(issue, act.getValue())) {
                    actionsPerformedStore.putUndo(taskId, issue.getId(), act.toString());
                    ret.ok();
                } else {
                    ret.fail("failed to remove label");
                }
            } else if (act.getType() == ActionType.JIRA_RESTRICT_TO_SEC_LEVEL) {
                Optional<String> old = undoStore.get(taskId, issue.getId());
                // No saved level means this task never changed the issue's level, so nothing is
                // restored and the action is reported not applicable.
                if (old.isEmpty()) {
                    ret.na();
                } else if (rest.setSecurityLevel(issue, old.get())) {
                    // The saved level is dropped only after a successful restore, so a failed undo
                    // can be tried again and a later perform saves the then current level afresh.
                    undoStore.remove(taskId, issue.getId());
                    ret.ok();
                } else {
                    ret.fail("Failed to restore the security level");
                }
            }
        }
        return ret;
    }

    /**
     * Performs or undoes the actions on the issue a result's confirm path ("issue key" or
     * "issue key/comment/id"...) names.
     */
    public ActionResult actFromPathAndConfirmPath(List<Action> actions, ActionData ad, String taskId, boolean isPerform) {
        ActionResult ret = new ActionResult(AREA, isPerform, actions, ad.filePath());
        // A connection is opened per call and closed by try-with-resources, also on the early
        // return.
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            // Only the part before the first "/" is used, so a path such as "ABC-1/comment/10"
            // acts on issue ABC-1 itself.
            Optional<Issue> issue = rest.getIssueFromId(ad.confirmPath().split("/")[0]);
            if (issue.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to find issue from {0}", ad.confirmPath());
                // An issue that can no longer be found is reported not applicable rather than
                // failed.
                ret.na();
                return ret;
            }
            return isPerform ? doActionFromIssue(issue.get(), ad.filePath(), actions, rest, taskId)
                    : undoFromIssue(issue.get(), ad.filePath(), actions, rest, taskId);
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            // Connection loss and server errors become a failed result carrying the exception's
            // message instead of leaving this method.
            LOG.log(Level.WARNING, ex.getMessage());
            ret.fail(ex.getMessage());
            return ret;
        }
    }
}
