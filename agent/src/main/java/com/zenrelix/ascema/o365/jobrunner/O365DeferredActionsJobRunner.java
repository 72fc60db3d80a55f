/*
 * Runs an actions command from the work package against Microsoft 365 items. It takes the actions
 * for the area named in the command's action data and hands them, with the stores and the current
 * credentials, to O365Actionator. PERFORM and PERFORM_DEFERED are passed as performing and any
 * other verb as not performing, and the job ends failed or done from the status of the returned
 * result.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.o365.jobrunner.drive.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deferred actions job runner of a Microsoft 365 agent: when an action's time comes, performs
 * (or undoes) the Microsoft 365 actions on the item as an immediate action does.
 */
public class O365DeferredActionsJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(O365DeferredActionsJobRunner.class.getName());

    private final ActionsPerformedStore actionsStore;
    private final O365PermissionUndoStore permissionsUndoStore;

    public O365DeferredActionsJobRunner(WorkPackage wp, SimpleUndoStore undoStore, ActionsPerformedStore actionsStore, O365PermissionUndoStore permissionsUndoStore) {
        super(wp);
        this.actionsStore = actionsStore;
        this.permissionsUndoStore = permissionsUndoStore;
    }

    @Override
    public void run() {
        notifyStart();
        ActionsCommand command = (ActionsCommand) job.command();
        ActionData ad = command.getActionData();
        // Only actions for the area in the action data are run; actions for other areas in the
        // command are left out.
        List<Action> actions = command.getActions().getActionsForArea(ad.area());
        boolean isPerform = command.getMethod() == ActionVerb.PERFORM || command.getMethod() == ActionVerb.PERFORM_DEFERED;
        // The credentials go in as an Optional that may be empty; the actionator gets them as they
        // stand.
        actionResult = new O365Actionator(workPack, actionsStore, permissionsUndoStore)
                .act(actions, ad, command.getOrigTaskTemplId(), isPerform, O365Monitor.getCurrentCredentials());
        // Only a FAILED status fails the job, with the result's reason; any other status ends it
        // done.
        if (actionResult.getStatus() == ActionResult.ActionResultType.FAILED) {
            LOG.log(Level.WARNING, "Deferred actions of job {0} failed: {1}",
                    new Object[]{job.getDisplayName(), actionResult.getStatusReason()});
            notifyFailed(null, actionResult.getStatusReason());
        } else {
            notifyDone(null);
        }
    }
}
