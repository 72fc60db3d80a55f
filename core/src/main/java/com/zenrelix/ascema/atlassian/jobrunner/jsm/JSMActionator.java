/*
 * Applies and reverses label actions on service-management issues. Both path-based entry points
 * open a REST client, decode the issue id from the stored confirm string, fetch the issue and then
 * work through its JSM_LABEL actions, while doActionFromIssue does the applying for an issue
 * already fetched. The inherited actions-performed store, keyed by task id, issue id and the
 * action's string form, records each successful add or removal so a repeated run skips work
 * already done. An ActionChangingEvent is posted on the event bus before any label is touched.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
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

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSMActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(JSMActionator.class.getName());

    public JSMActionator(WorkPackage wp, ActionsPerformedStore actionsPerformedStore) {
        super(wp, actionsPerformedStore);
    }

    /**
     * Connection and server errors from the label calls propagate to the caller here; the
     * path-based methods below catch them. Actions whose type is not JSM_LABEL leave the result
     * untouched.
     */
    public ActionResult doActionFromIssue(Issue issue,
            String path,
            List<Action> action,
            JiraServiceManagementRest rest,
            String origTaskId)
            throws NoAtlassianConnectionException, FiveHundredException {
        
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), true, action, path);
        // A path on this host's ignore list is marked ignored and returns with no event posted and
        // no label added.
        if (isActionIgnorePath(rest.getHost(), path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
        }
        else {
            // Posted once per call before the loop, so listeners hear of the issue even if every
            // label turns out to be applied already.
            EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), 
                    NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT)));

            for (Action act : action) {
                if (act.getType().equals(ActionType.JSM_LABEL)) {
                    // A label already recorded for this task and issue counts as success without a
                    // REST call, so rerunning the same task does not add it again.
                    if (actionsPerformedStore.isAlreadyPerformed(origTaskId, issue.getId(), act.toString())) {
                        LOG.log(Level.INFO, "Already labeled {0}", act.getValue());
                        ret.ok();
                        continue;
                    }
                    boolean ok = rest.getJiraAPI().addLabel(issue, act.getValue());
                    if (ok) {
                        ret.ok();
                        LOG.log(Level.INFO, "added label {0}", act.getValue());
                        // Recorded only after the API reports success; a failed add stays
                        // unrecorded, so a later run tries it again.
                        actionsPerformedStore.putPerformed(origTaskId, issue.getId(), act.toString());
                    }
                    else {
                        ret.fail("Failed to add label");
                        LOG.log(Level.WARNING, "failed to add label {0}", act.getValue());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Turns REST connection and server errors into a failed result carrying the exception message
     * instead of throwing. The templateId is passed on as the task id that keys the
     * performed-action records.
     */
    public ActionResult doActionFromPathAndConfirmPath(List<Action> actions,
            ActionData ad,
            String templateId)
            {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), false, actions, ad.filePath());
        // The client is closed when this block exits, which is after doActionFromIssue has
        // finished using it.
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {
            Optional<String> issueId = issueIdFromConfirmString(ad.confirmPath());
            // A confirm string that does not decode gives a failed result before any issue lookup.
            if (issueId.isEmpty()) {
                Logger.getLogger(JSMActionator.class.getName()).log(Level.WARNING, "failed to get issueId from confim info");
                ret.fail("failed to deserialise confirm info");
                return ret;
            }
            Optional<Issue> issueOpt = rest.getJiraAPI().getIssueFromId(issueId.get());
            if (issueOpt.isPresent()) {
                Issue issue = issueOpt.get();
                return doActionFromIssue(issue, ad.filePath(), actions, rest, templateId);
            }
            else {
                LOG.log(Level.WARNING, "Failed to find issue from {0}", ad.confirmPath());
                // An issue that can no longer be found marks the result not applicable rather than
                // failed.
                ret.na();
                return ret;
            }
        }
        catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JSMActionator.class.getName()).log(Level.WARNING, null, ex);
            ret.fail(ex.getMessage());
            return ret;
        }
    }

    /**
     * Reverses label actions using the same confirm-string decoding; there is no ignore-list check
     * on this path.
     */
    public ActionResult undoActionFromPathAndConfirmPath(List<Action> actions, 
            ActionData ad,
            String origTaskId) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT), false, actions, ad.filePath());
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {
            Optional<String> issueId = issueIdFromConfirmString(ad.confirmPath());
            if (issueId.isEmpty()) {
                Logger.getLogger(JSMActionator.class.getName()).log(Level.WARNING, "failed to get issueId from confim info");
                ret.fail("failed to deserialise confirm info");
                return ret;
            }
            Optional<Issue> issueOpt = rest.getJiraAPI().getIssueFromId(issueId.get());
            if (issueOpt.isPresent()) {
                Issue issue = issueOpt.get();
                EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), 
                        NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT)));

                for (Action act : actions) {
                    if (act.getType().equals(ActionType.JSM_LABEL)) {
                        // Keyed like the apply records, so a label already removed under this task
                        // is reported as not applicable and the API is not called again.
                        Boolean check = actionsPerformedStore.isAlreadyUndone(origTaskId, issue.getId(), act.toString());
                        if (!check) {
                            boolean ok = rest.getJiraAPI().removeLabel(issue, act.getValue());
                            if (ok) {
                                ret.ok();
                                LOG.log(Level.INFO, "Removed label {0}", act.getValue());
                                // Written only after a successful removal, so a failed removal is
                                // retried on a later undo.
                                actionsPerformedStore.putUndo(origTaskId, issue.getId(), act.toString());
                            }
                            else {
                                ret.fail("failed to remove label");
                                LOG.log(Level.WARNING, "failed to removed label {0}", act.getValue());
                            }
                        }
                        else {
                            ret.na();
                            LOG.log(Level.INFO, "Already removed label {0}", act.getValue());
                        }
                    }
                }
            }
            else {
                LOG.log(Level.WARNING, "Failed to find issue from {0}", ad.confirmPath());
                ret.na();
            }
        }
        catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JSMActionator.class.getName()).log(Level.WARNING, null, ex);
            ret.fail(ex.getMessage());
        }
        return ret;
    }

    /**
     * Returns the issue id held in the decoded confirm info, or empty when the string does not
     * decode.
     */
    private Optional<String> issueIdFromConfirmString(String confirmInfo)
            throws FiveHundredException, NoAtlassianConnectionException {

        Optional<JSMConfirmInfo> copt = JSMConfirmInfo.fromString(confirmInfo);
        if (copt.isPresent()) {
            return Optional.of(copt.get().getIssueId());
        }
        return Optional.empty();
    }
}
