package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.JSMActionator;
import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.google.jobrunner.actions.GoogleActionator;
import com.zenrelix.ascema.o365.jobrunner.O365Monitor;
import com.zenrelix.ascema.o365.jobrunner.drive.O365Actionator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The job that performs, or undoes, a search's actions on one found item when a user acts on the
 * results. Only the actions that apply to the item's area are done, by that platform's actionator,
 * and their outcome goes back to the manager with the job's state: the job is done unless the
 * outcome is a failure.
 *
 * <p>No action applies to endpoint or file-server files (area NONE, see ActionType.appliesTo), so
 * such a job fails and its result is not marked as acted on. Of the platforms, Alfresco, Confluence,
 * Jira, Jira Service Management, Google Workspace and Microsoft 365 have actionators that find
 * their item from the result; the job fails for the others.
 */
public class PerformActionDelegateRunner extends BaseDelegateRunner {

    private static final Logger LOG = Logger.getLogger(PerformActionDelegateRunner.class.getName());

    public PerformActionDelegateRunner(WorkPackage wp) {
        // The actions run inside an anonymous BaseJobRunner kept as delegatedRunner. This class
        // only builds it.
        delegatedRunner = new BaseJobRunner(wp) {
            @Override
            public void run() {
                notifyStart();
                // The command is cast to ActionsCommand; JobRunner builds this runner only for
                // PERFORM_ACTIONS jobs.
                actionResult = act(wp, (ActionsCommand) job.command());
                // Only FAILED ends the job as failed. Any other status, warnings included, ends it
                // as done.
                if (actionResult.getStatus() == ActionResult.ActionResultType.FAILED) {
                    LOG.log(Level.WARNING, "Actions of job {0} failed: {1}",
                            new Object[]{job.getDisplayName(), actionResult.getStatusReason()});
                    notifyFailed(null, actionResult.getStatusReason());
                } else {
                    notifyDone(null);
                }
            }
        };
    }

    /**
     * Checks areas in order and returns the first match. An empty action list always reaches the
     * failure at the end, whatever the area.
     */
    static ActionResult act(WorkPackage wp, ActionsCommand command) {
        ActionData ad = command.getActionData();
        // Only actions that apply to the item's area are kept. Empty means nothing applies.
        List<Action> actions = command.getActions().getActionsForArea(ad.area());
        boolean isPerform = command.getMethod() == ActionVerb.PERFORM;
        CloudPlatformAreaType area = ad.area().getCloudAreaType();
        // JSM has separate perform and undo methods; the other actionators take isPerform.
        if (!actions.isEmpty() && area == CloudPlatformAreaType.ATLASSIAN_SERVICE_MANAGEMENT) {
            JSMActionator actionator = new JSMActionator(wp, CacheManager.getInstance().getActionsPerformedStore());
            return isPerform
                    ? actionator.doActionFromPathAndConfirmPath(actions, ad, command.getOrigTaskTemplId())
                    : actionator.undoActionFromPathAndConfirmPath(actions, ad, command.getOrigTaskTemplId());
        }
        if (!actions.isEmpty() && area == CloudPlatformAreaType.ATLASSIAN_CONFLUENCE) {
            return new ConfluenceActionator().actFromPathAndConfirmPath(actions, ad, command.getOrigTaskTemplId(), isPerform);
        }
        if (!actions.isEmpty() && area == CloudPlatformAreaType.ATLASSIAN_JIRA) {
            return new JiraActionator(wp, CacheManager.getInstance().getSimpleUndoStore(),
                    CacheManager.getInstance().getActionsPerformedStore())
                    .actFromPathAndConfirmPath(actions, ad, command.getOrigTaskTemplId(), isPerform);
        }
        if (!actions.isEmpty() && area == CloudPlatformAreaType.ALFRESCO) {
            return new AlfrescoActionator(wp, CacheManager.getInstance().getActionsPerformedStore())
                    .act(actions, ad, command.getOrigTaskTemplId(), isPerform);
        }
        // Drive and Mail items share one Google actionator with a permissions undo store.
        if (!actions.isEmpty() && (area == CloudPlatformAreaType.GOOGLE_DRIVE || area == CloudPlatformAreaType.GOOGLE_MAIL)) {
            return new GoogleActionator(CacheManager.getInstance().getActionsPerformedStore(),
                    CacheManager.getInstance().getGooglePermissionsUndoStore()).act(actions, ad, command.getOrigTaskTemplId(), isPerform);
        }
        // Any area whose enum name starts with "O365_" goes here, so a new constant with that
        // prefix is routed without changes. It uses the credentials O365Monitor holds at call
        // time.
        if (!actions.isEmpty() && area.name().startsWith("O365_")) {
            CacheManager caches = CacheManager.getInstance();
            return new O365Actionator(wp, caches.getActionsPerformedStore(), caches.getO365PermissionsUndoStore())
                    .act(actions, ad, command.getOrigTaskTemplId(), isPerform, O365Monitor.getCurrentCredentials());
        }
        // Reached with no applicable actions or an unsupported area. The reason text tells the two
        // apart.
        ActionResult ret = new ActionResult(ad.area(), isPerform, actions, ad.filePath());
        ret.fail(actions.isEmpty()
                ? "No action applies to " + ad.filePath()
                : "Actions on " + area + " are not supported by this agent");
        return ret;
    }
}
