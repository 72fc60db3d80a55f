package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs and undoes the Alfresco actions on a found document: a tag, an aspect, a move or a
 * copy to a folder (the action's value: a tag name, an aspect's qualified name, or a folder's path
 * below Company Home such as /Shared/Review, or its node id). A move is undone by moving the
 * document back to the folder it was found in, a copy by deleting the copy. What was done for
 * which task is kept in the actions store, so a task run again does not act twice.
 */
public class AlfrescoActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(AlfrescoActionator.class.getName());

    public AlfrescoActionator(WorkPackage wp, ActionsPerformedStore actionsPerformedStore) {
        super(wp, actionsPerformedStore);
    }

    /**
     * Prefers the actionable id and falls back to the confirm path when that is null or empty; the
     * result keys the actions store as well as every REST call.
     */
    private static String nodeId(ActionData ad) {
        return ad.actionableId() == null || ad.actionableId().isEmpty() ? ad.confirmPath() : ad.actionableId();
    }

    /**
     * The id of the folder a value names: a path below the repository's root, or a node id.
     */
    private static String folderId(AlfrescoRest rest, String value) throws IOException {
        // A value without a leading slash is taken as a node id as it stands, with no check that
        // it exists or is a folder.
        if (!value.startsWith("/")) {
            return value;
        }
        // A path that leads to a document rather than a folder fails the same way as a path that
        // leads nowhere.
        Optional<JSONObject> node = rest.getNodeByPath(value);
        if (node.isEmpty() || !node.get().optBoolean("isFolder")) {
            throw new IOException("No folder " + value);
        }
        return node.get().getString("id");
    }

    /**
     * The path below the repository's root of the folder a document was found in: the found path
     * without its first element (the root, Company Home) and its last (the document).
     */
    private static String foundFolder(String filePath) {
        // Assumes at least two slashes: a path with a single element throws, which act reports as
        // a failure of that action. For example, /Company Home/Shared/a.txt gives /Shared.
        String rest = filePath.substring(filePath.indexOf('/', 1));
        return rest.substring(0, rest.lastIndexOf('/'));
    }

    private static List<String> aspects(JSONObject node) {
        List<String> ret = new ArrayList<>();
        JSONArray a = node.optJSONArray("aspectNames");
        for (int i = 0; a != null && i < a.length(); i++) {
            ret.add(a.getString(i));
        }
        return ret;
    }

    /**
     * @param perform perform the actions, else undo them
     */
    public ActionResult act(List<Action> actions, ActionData ad, String taskId, boolean perform) {
        ActionResult ret = new ActionResult(ad.area(), perform, actions, ad.filePath());
        Optional<CloudCredentials> cc = SettingsFile.getInstance().getCloudCredentials();
        if (cc.isEmpty()) {
            ret.fail("No Alfresco credentials");
            return ret;
        }
        AlfrescoRest rest = new AlfrescoRest(cc.get());
        // The ignore list is checked only when performing, so an undo still runs for a path on the
        // list.
        if (perform && isActionIgnorePath(rest.getHost(), ad.filePath())) {
            LOG.log(Level.INFO, "{0} is in the action ignore list", ad.filePath());
            ret.ignore();
            return ret;
        }
        String id = nodeId(ad);
        for (Action act : actions) {
            // Each action is looked up separately, so a rerun redoes only the actions that failed
            // or never ran.
            boolean done = perform ? actionsPerformedStore.isAlreadyPerformed(taskId, id, act.toString())
                    : actionsPerformedStore.isAlreadyUndone(taskId, id, act.toString());
            if (done) {
                ret.na();
                continue;
            }
            // The store is written only after the call succeeds, so a failed action is tried again
            // next time. A failure is recorded in the result and the loop goes on with the next
            // action.
            try {
                if (perform) {
                    perform(rest, id, act);
                    actionsPerformedStore.putPerformed(taskId, id, act.toString());
                } else {
                    undo(rest, id, act, ad.filePath());
                    actionsPerformedStore.putUndo(taskId, id, act.toString());
                }
                LOG.log(Level.INFO, "{0} {1} on {2}", new Object[] {perform ? "Performed" : "Undid", act, ad.filePath()});
                ret.ok();
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "{0} failed on {1}: {2}", new Object[] {act, ad.filePath(), ex.getMessage()});
                ret.fail(ex.getMessage());
            }
        }
        return ret;
    }

    private void perform(AlfrescoRest rest, String id, Action act) throws IOException {
        switch (act.getType()) {
            case ALFRESCO_TAG -> rest.addTag(id, act.getValue());
            case ALFRESCO_ASPECT -> {
                // setAspects replaces the node's whole list, so the current aspects are read first
                // and sent back with the new one. The PUT is skipped when the aspect is already
                // there.
                List<String> aspects = aspects(rest.getNode(id));
                if (!aspects.contains(act.getValue())) {
                    aspects.add(act.getValue());
                    rest.setAspects(id, aspects);
                }
            }
            case ALFRESCO_MOVE -> rest.move(id, folderId(rest, act.getValue()));
            case ALFRESCO_COPY -> rest.copy(id, folderId(rest, act.getValue()));
            default -> throw new IOException("Not an Alfresco action: " + act.getType());
        }
    }

    private void undo(AlfrescoRest rest, String id, Action act, String foundPath) throws IOException {
        switch (act.getType()) {
            case ALFRESCO_TAG -> rest.removeTag(id, act.getValue());
            case ALFRESCO_ASPECT -> {
                List<String> aspects = aspects(rest.getNode(id));
                // Writes only when the aspect was present; otherwise the node is left untouched.
                if (aspects.remove(act.getValue())) {
                    rest.setAspects(id, aspects);
                }
            }
            // Moves back to the folder named by the path the document was found at, not to
            // wherever it sat before the move.
            case ALFRESCO_MOVE -> rest.move(id, folderId(rest, foundFolder(foundPath)));
            case ALFRESCO_COPY -> {
                // The copy is found by name in the target folder, with the target resolved to a
                // path because getNodeByPath takes a path.
                String target = folderPath(rest, folderId(rest, act.getValue()));
                String name = foundPath.substring(foundPath.lastIndexOf('/') + 1);
                Optional<JSONObject> copy = rest.getNodeByPath(target + "/" + name);
                // Never deletes the node being acted on, even when it is the node found at that
                // path.
                if (copy.isPresent() && !copy.get().getString("id").equals(id)) {
                    rest.delete(copy.get().getString("id"));
                }
            }
            default -> throw new IOException("Not an Alfresco action: " + act.getType());
        }
    }

    /**
     * A folder's path below the repository's root.
     */
    private static String folderPath(AlfrescoRest rest, String folderId) throws IOException {
        String p = AlfrescoFileCache.path(rest.getNode(folderId));
        // Drops the first path element the same way foundFolder does, so the result can be passed
        // back to getNodeByPath.
        return p.substring(p.indexOf('/', 1));
    }
}
