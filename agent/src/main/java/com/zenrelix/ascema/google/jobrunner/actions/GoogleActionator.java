/*
 * Performs or undoes a search result's actions on one Drive file or Gmail message. act finds the
 * credentials, the item id and the owner, then hands each action in turn to perform or undo, which
 * call GoogleRest as that owner. ActionsPerformedStore records each performed action by task, item
 * and action text, so a repeat is reported ok without any call. Sharing removals keep what they
 * deleted in GooglePermissionsUndoStore, which undo reads to share the file again.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.google.jobrunner.GoogleMonitor;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Performs and undoes a search's actions on a Google Drive file found by it, acting as the file's
 * owner (the first part of the result's path): taking away the file's sharing with anyone with the
 * link, with the domain, or with everyone but its owner. What is taken away is kept in the
 * {@link GooglePermissionsUndoStore}, and an undo shares the file again as it was. A label action
 * puts a Drive label (the action's value: a DriveLabelModificationCommand's JSON) on the file, or a
 * Gmail label (the action's value: its name, made when missing) on the message; an undo takes it
 * off.
 */
public class GoogleActionator {

    private static final Logger LOG = Logger.getLogger(GoogleActionator.class.getName());

    private final ActionsPerformedStore performed;
    private final GooglePermissionsUndoStore undoStore;

    public GoogleActionator(ActionsPerformedStore performed, GooglePermissionsUndoStore undoStore) {
        this.performed = performed;
        this.undoStore = undoStore;
    }

    public ActionResult act(List<Action> actions, ActionData ad, String taskId, boolean isPerform) {
        ActionResult ret = new ActionResult(ad.area(), isPerform, actions, ad.filePath());
        Optional<CloudCredentials> creds = GoogleMonitor.getCurrentGoogleCredentials();
        if (creds.isEmpty()) {
            ret.fail("No Google Workspace credentials set");
            return ret;
        }
        // The actionable id wins. Without one, the id is the last segment of the confirm path,
        // e.g. ".../drive/v3/files/abc" gives "abc".
        String fileId = ad.actionableId() == null || ad.actionableId().isEmpty()
                ? ad.confirmPath().substring(ad.confirmPath().lastIndexOf('/') + 1) : ad.actionableId();
        String owner = ad.filePath().contains("/") ? ad.filePath().substring(0, ad.filePath().indexOf('/')) : "";
        try {
            GoogleRest rest = new GoogleRest(creds.get());
            // Actions run in list order. The first one that throws stops the loop, so later
            // actions are never tried, and the result is failed.
            for (Action a : actions) {
                if (isPerform) {
                    perform(rest, a, owner, fileId, taskId, ret);
                } else {
                    undo(rest, a, owner, fileId, taskId, ret);
                }
            }
        } catch (GoogleException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Action on {0} failed: {1}", new Object[]{ad.filePath(), ex.getMessage()});
            ret.fail(String.valueOf(ex.getMessage()));
        }
        return ret;
    }

    /**
     * Whether the permission is one the action takes away.
     */
    static boolean removes(ActionType type, JSONObject p) {
        String kind = p.optString("type");
        return switch (type) {
            // For RESTRICT_TO_OWNER, a file with an owner, a writer and an anyone-with-link reader
            // loses the writer and the reader. REMOVE_ANYONE would take only the reader.
            case GOOGLE_DRIVE_REMOVE_ANYONE -> kind.equals("anyone");
            case GOOGLE_DRIVE_REMOVE_DOMAIN -> kind.equals("domain");
            case GOOGLE_DRIVE_RESTRICT_TO_OWNER -> !p.optString("role").equals("owner");
            default -> false;
        };
    }

    static boolean isSharingAction(ActionType type) {
        return type == ActionType.GOOGLE_DRIVE_REMOVE_ANYONE || type == ActionType.GOOGLE_DRIVE_REMOVE_DOMAIN
                || type == ActionType.GOOGLE_DRIVE_RESTRICT_TO_OWNER;
    }

    /**
     * Puts the action's label on the item, or takes it off.
     */
    private void label(GoogleRest rest, Action a, String owner, String itemId, boolean remove) throws GoogleException {
        // A Drive label action's value is JSON, and its labelId is used. Otherwise the action is a
        // Gmail label: it is looked up by name for the owner, and made when missing, on every
        // call.
        if (a.getType() == ActionType.GOOGLE_DRIVE_LABEL) {
            rest.modifyDriveLabel(owner, itemId, new JSONObject(a.getValue()).getString("labelId"), remove);
        } else {
            rest.modifyMessageLabel(owner, itemId, rest.getOrCreateMailLabel(owner, a.getValue()), remove);
        }
    }

    private void perform(GoogleRest rest, Action a, String owner, String fileId, String taskId, ActionResult ret)
            throws GoogleException {
        // The check is keyed on the action's toString, so the same action on the same item within
        // one task is done once.
        if (performed.isAlreadyPerformed(taskId, fileId, a.toString())) {
            ret.ok();
            return;
        }
        // Labels need no undo data: an undo simply takes the label off again.
        if (a.getType() == ActionType.GOOGLE_DRIVE_LABEL || a.getType() == ActionType.GOOGLE_MAIL_LABEL) {
            label(rest, a, owner, fileId, false);
            performed.putPerformed(taskId, fileId, a.toString());
            ret.ok();
            return;
        }
        if (!isSharingAction(a.getType())) {
            ret.fail(a.getType() + " is not supported by this agent");
            return;
        }
        List<JSONObject> removed = new ArrayList<>();
        try {
            for (JSONObject p : rest.getPermissions(owner, fileId)) {
                if (removes(a.getType(), p)) {
                    rest.deletePermission(owner, fileId, p.getString("id"));
                    // Only type, role, and the e-mail address or domain are kept, which is what
                    // createPermission sends back. The permission id and display name are dropped.
                    JSONObject kept = new JSONObject().put("type", p.optString("type")).put("role", p.optString("role"));
                    for (String k : new String[]{"emailAddress", "domain"}) {
                        if (p.has(k)) {
                            kept.put(k, p.get(k));
                        }
                    }
                    removed.add(kept);
                }
            }
        } catch (GoogleException | RuntimeException ex) {
            // Permissions deleted before a failure are saved before rethrowing, so an undo can
            // still give them back. putRemoved adds them to what the task already keeps for the
            // file.
            if (!removed.isEmpty()) {
                undoStore.putRemoved(taskId, fileId, removed);
            }
            throw ex;
        }
        // Saved even when nothing matched; the action is recorded as performed only after the
        // whole loop has finished.
        undoStore.putRemoved(taskId, fileId, removed);
        performed.putPerformed(taskId, fileId, a.toString());
        LOG.log(Level.INFO, "{0}: took {1} permissions from {2}", new Object[]{a.getType(), removed.size(), fileId});
        ret.ok();
    }

    private void undo(GoogleRest rest, Action a, String owner, String fileId, String taskId, ActionResult ret)
            throws GoogleException {
        if (a.getType() == ActionType.GOOGLE_DRIVE_LABEL || a.getType() == ActionType.GOOGLE_MAIL_LABEL) {
            label(rest, a, owner, fileId, true);
            performed.putUndo(taskId, fileId, a.toString());
            ret.ok();
            return;
        }
        if (!isSharingAction(a.getType())) {
            ret.na();
            return;
        }
        // The kept list is per task and file, not per action. Undoing one sharing action restores
        // everything the task's sharing actions took, and a later undo finds nothing and reports
        // not applicable.
        List<JSONObject> removed = undoStore.getRemoved(taskId, fileId);
        if (removed.isEmpty()) {
            ret.na();
            return;
        }
        for (JSONObject p : removed) {
            rest.createPermission(owner, fileId, p);
        }
        // The entry is forgotten only after every permission has been created again.
        undoStore.remove(taskId, fileId);
        performed.putUndo(taskId, fileId, a.toString());
        LOG.log(Level.INFO, "Gave {0} permissions back to {1}", new Object[]{removed.size(), fileId});
        ret.ok();
    }
}
