/*
 * Carries out a job's actions on one Microsoft 365 item through Graph, or undoes them. act opens a
 * GraphRest per call and skips each action the ActionsPerformedStore already records as performed
 * or undone. It then dispatches by ActionType: drive sharing goes to restrict or shareAgain, and
 * Outlook and calendar categories go to category, with each success recorded back in the store.
 * restrict and shareAgain share the O365PermissionUndoStore entry keyed by task id and item id.
 * restrict appends the grants it removes and shareAgain re-invites them and clears the entry, so
 * an undo has effect only after a perform.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365CategoryColour;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs and undoes the Microsoft 365 actions on an item found by a search: a OneDrive or
 * SharePoint file's sharing restricted to its owner (O365_DRIVE_OWNER, O365_SHAREPOINT_OWNER) or
 * to its owner's domain (O365_DRIVE_DOMAIN, O365_SHAREPOINT_DOMAIN), the sharing removed kept in
 * the {@link O365PermissionUndoStore} and granted again on undo; a mail message or calendar event
 * given a category (O365_OUTLOOK_CATEGORY, O365_CALENDAR_CATEGORY), taken off on undo.
 */
public class O365Actionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(O365Actionator.class.getName());

    /**
     * Per task and item, a JSON array of the grants restrict removed, each as an e-mail with its
     * roles, for shareAgain to restore.
     */
    private final O365PermissionUndoStore undoStore;

    public O365Actionator(WorkPackage wp, ActionsPerformedStore actionsPerformedStore, O365PermissionUndoStore undoStore) {
        super(wp, actionsPerformedStore);
        this.undoStore = undoStore;
    }

    public ActionResult act(List<Action> actions, ActionData ad, String taskId, boolean isPerform,
            Optional<CloudCredentials> creds) {
        ActionResult ret = new ActionResult(ad.area(), isPerform, actions, ad.filePath());
        if (creds.isEmpty()) {
            ret.fail("No Microsoft 365 credentials set");
            return ret;
        }
        // The ignore list is checked only when performing, so an undo still runs on an ignored
        // path.
        if (isPerform && isActionIgnorePath(creds.get().getHost(), ad.filePath())) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", ad.filePath());
            ret.ignore();
            return ret;
        }
        // The confirm path from the search is the Graph item path, e.g. a drive item's or a mail
        // message's path.
        String itemPath = ad.confirmPath();
        // With no actionable id, the item path keys the stores and the event instead.
        String itemId = ad.actionableId() == null || ad.actionableId().isEmpty() ? itemPath : ad.actionableId();
        // The changing event is posted before any Graph call.
        EventBus.eventBus.post(new ActionChangingEvent(itemId, ad.area()));
        try (GraphRest rest = new GraphRest(creds.get())) {
            for (Action act : actions) {
                String key = act.toString();
                // The action's toString is the store key. A perform already recorded, or an undo
                // the store reports as done, counts as not applicable; a null answer counts as not
                // undone.
                if (isPerform ? actionsPerformedStore.isAlreadyPerformed(taskId, itemId, key)
                        : Boolean.TRUE.equals(actionsPerformedStore.isAlreadyUndone(taskId, itemId, key))) {
                    LOG.log(Level.INFO, "Already done {0} on {1}", new Object[]{key, ad.filePath()});
                    ret.na();
                    continue;
                }
                boolean ok;
                ActionType type = act.getType();
                if (type == ActionType.O365_DRIVE_OWNER || type == ActionType.O365_DRIVE_DOMAIN
                        || type == ActionType.O365_SHAREPOINT_OWNER || type == ActionType.O365_SHAREPOINT_DOMAIN) {
                    // Drive and SharePoint types share the same code; only the two domain types
                    // keep grants inside the owner's domain.
                    ok = isPerform ? restrict(rest, itemPath, taskId, itemId,
                            type == ActionType.O365_DRIVE_DOMAIN || type == ActionType.O365_SHAREPOINT_DOMAIN)
                            : shareAgain(rest, itemPath, taskId, itemId);
                } else if (type == ActionType.O365_OUTLOOK_CATEGORY || type == ActionType.O365_CALENDAR_CATEGORY) {
                    ok = category(rest, messagePath(itemPath), act.getValue(), isPerform);
                } else {
                    // An unknown type fails this action and the loop goes on with the next one.
                    ret.fail(act.getType() + " is not supported by this agent");
                    continue;
                }
                // Only successes are recorded; false comes only from shareAgain when nothing was
                // kept, hence the message below.
                if (ok) {
                    ret.ok();
                    if (isPerform) {
                        actionsPerformedStore.putPerformed(taskId, itemId, key);
                    } else {
                        actionsPerformedStore.putUndo(taskId, itemId, key);
                    }
                } else {
                    ret.fail("Nothing to undo for " + ad.filePath());
                }
            }
        } catch (GraphException ex) {
            // A Graph error stops the remaining actions; actions before it keep their ok result
            // and their store records.
            LOG.log(Level.WARNING, "Action on {0} failed: {1}", new Object[]{ad.filePath(), ex.getMessage()});
            ret.fail(ex.getMessage());
        }
        return ret;
    }

    /**
     * Removes the file's sharing other than its owner's (or, for the domain action, the sharing
     * with anyone outside its owner's domain), keeping what was removed.
     */
    private boolean restrict(GraphRest rest, String itemPath, String taskId, String itemId, boolean keepDomain)
            throws GraphException {
        // The owner's domain comes from the last entry with the owner role. If it has no e-mail
        // the domain is empty, and the domain action then removes every non-owner grant.
        List<JSONObject> perms = rest.getAll(itemPath + "/permissions");
        String domain = "";
        for (JSONObject p : perms) {
            if (p.getJSONArray("roles").toList().contains("owner")) {
                domain = domainOf(email(p));
            }
        }
        // Starts from the grants already kept for this task and item, so a repeated restrict adds
        // to the list instead of replacing it.
        JSONArray removed = new JSONArray(undoStore.get(taskId, itemId).orElse("[]"));
        for (JSONObject p : perms) {
            if (p.getJSONArray("roles").toList().contains("owner")) {
                continue;
            }
            JSONObject link = p.optJSONObject("link");
            // An anonymous link counts as sharing with anyone and is removed even by the domain
            // action.
            boolean anyone = link != null && "anonymous".equals(link.optString("scope"));
            if (keepDomain && !anyone && !domain.isEmpty() && domain.equals(domainOf(email(p)))) {
                continue;
            }
            try {
                rest.delete(itemPath + "/permissions/" + p.getString("id"));
            } catch (GraphException ex) {
                // The grants removed before the failing delete are saved before the error
                // propagates, so an undo can still restore them.
                undoStore.put(taskId, itemId, removed.toString());
                throw ex;
            }
            // Only grants with a user e-mail are kept; the others are deleted and shareAgain
            // cannot re-invite them.
            if (!email(p).isEmpty()) {
                removed.put(new JSONObject().put("email", email(p)).put("roles", p.getJSONArray("roles")));
            }
            LOG.log(Level.INFO, "Removed sharing of {0} with {1}", new Object[]{itemPath, anyone ? "anyone" : email(p)});
        }
        undoStore.put(taskId, itemId, removed.toString());
        return true;
    }

    /**
     * Shares the file again with those an earlier action removed.
     */
    private boolean shareAgain(GraphRest rest, String itemPath, String taskId, String itemId) throws GraphException {
        Optional<String> kept = undoStore.get(taskId, itemId);
        // Nothing kept means nothing to undo; act reports that as a failure.
        if (kept.isEmpty()) {
            return false;
        }
        JSONArray removed = new JSONArray(kept.get());
        for (int i = 0; i < removed.length(); i++) {
            JSONObject r = removed.getJSONObject(i);
            // Each kept e-mail is re-invited with its old roles, sign-in required and no
            // invitation sent.
            rest.post(itemPath + "/invite", new JSONObject()
                    .put("recipients", new JSONArray().put(new JSONObject().put("email", r.getString("email"))))
                    .put("roles", r.getJSONArray("roles"))
                    .put("requireSignIn", true)
                    .put("sendInvitation", false));
            LOG.log(Level.INFO, "Shared {0} again with {1}", new Object[]{itemPath, r.getString("email")});
        }
        // Removed only after every invite succeeded; a failing invite leaves the entry, so a retry
        // re-invites all of them.
        undoStore.remove(taskId, itemId);
        return true;
    }

    /**
     * Puts the category the action's value names on the message or event, adding it with its
     * colour to the user's Outlook categories where they lack it; the undo takes the name off the
     * item. The value is an {@code O365Category}'s JSON, e.g. {"name":"Sensitive","colour":"RED"}.
     */
    private boolean category(GraphRest rest, String messagePath, String value, boolean add) throws GraphException {
        JSONObject category = new JSONObject(value);
        String name = category.getString("name");
        if (add) {
            // The user part of the path plus /outlook/masterCategories, e.g. /users/u1/messages/m1
            // gives /users/u1/outlook/masterCategories.
            String master = messagePath.substring(0, messagePath.indexOf('/', "/users/".length()))
                    + "/outlook/masterCategories";
            if (rest.getAll(master).stream().noneMatch(c -> name.equals(c.optString("displayName")))) {
                rest.post(master, new JSONObject().put("displayName", name)
                        .put("color", "preset" + O365CategoryColour.valueOf(category.getString("colour")).ordinal()));
            }
        }
        // Reads the item's current categories and writes the whole list back; adding skips a name
        // already present, and removing a missing name leaves the list unchanged.
        JSONArray now = rest.get(messagePath + "?$select=categories").optJSONArray("categories");
        List<Object> cats = now == null ? new java.util.ArrayList<>() : now.toList();
        if (add && !cats.contains(name)) {
            cats.add(name);
        } else if (!add) {
            cats.remove(name);
        }
        rest.patch(messagePath, new JSONObject().put("categories", new JSONArray(cats)));
        return true;
    }

    private static String messagePath(String confirmPath) {
        // Attachment confirm paths are cut back to their message, e.g.
        // …/messages/m1/attachments/a1 gives …/messages/m1, so the category goes on the message.
        int i = confirmPath.indexOf("/attachments/");
        return i < 0 ? confirmPath : confirmPath.substring(0, i);
    }

    private static String email(JSONObject permission) {
        JSONObject to = permission.optJSONObject("grantedToV2");
        JSONObject user = to == null ? null : to.optJSONObject("user");
        // The e-mail of grantedToV2.user, or empty for a permission without one.
        return user == null ? "" : user.optString("email", "");
    }

    private static String domainOf(String email) {
        // Text after the last @, lower-cased; an address with no @ gives empty.
        int at = email.lastIndexOf('@');
        return at < 0 ? "" : email.substring(at + 1).toLowerCase(Locale.ROOT);
    }
}
