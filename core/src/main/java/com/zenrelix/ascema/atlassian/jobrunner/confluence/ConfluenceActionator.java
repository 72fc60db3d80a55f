/*
 * Applies and undoes Confluence actions on one piece of content. Both entry points reach act,
 * which resolves the actionable page id from the confirm info and fetches that page once. If the
 * page is missing, act reports not applicable. Otherwise it posts a change event and hands each
 * action to a helper. On perform, each helper records in the shared undo store what its undo
 * needs: a comment or copy id, the old parent, or the prior read restrictions. On undo, it reads
 * that record back and removes it. The first REST failure ends the loop and fails the whole
 * result.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a search's actions (labels, comments, moves and copies under a page, read
 * restrictions) to Confluence content, and undoes them. They apply to the page or blog post of the content (a comment's or attachment's
 * parent). The read restrictions before a task's first restriction, the id of the comment or
 * copy it added and the parent a page was moved from are kept in the
 * {@link ConfluencePermissionsUndoStore} for the undo.
 */
public class ConfluenceActionator {

    private static final Logger LOG = Logger.getLogger(ConfluenceActionator.class.getName());

    /**
     * Tags every ActionResult and the ActionChangingEvent with the Confluence cloud area.
     */
    private static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE);

    /**
     * One store shared by all instances; entries are keyed by task id plus a per-content key, so
     * perform and undo of one task must use the same task id.
     */
    private final ConfluencePermissionsUndoStore undoStore = ConfluencePermissionsUndoStore.getStore();

    /**
     * Performs the actions on content a search or an RT task found.
     *
     * @param taskId the id the manager undoes them by: a search's template id, an RT task's id
     */
    public ActionResult doAction(String path, String taskId, List<Action> actions, ISimpleWrapper content,
            ConfluenceConfirmInfo confirmInfo, ConfluenceRestBase rest) {
        // Always a perform; the caller's open REST client is reused and stays open, since the
        // caller owns it.
        return act(path, taskId, actions, confirmInfo, rest, true);
    }

    /**
     * Performs or undoes the actions on the content a result's confirm path names.
     */
    public ActionResult actFromPathAndConfirmPath(List<Action> actions, ActionData ad, String taskId, boolean isPerform) {
        // The confirm path holds the JSON written by ConfluenceConfirmInfo.encodeToString; if it
        // cannot be read back, the result fails without any server call.
        Optional<ConfluenceConfirmInfo> info = ConfluenceConfirmInfo.fromString(ad.confirmPath());
        if (info.isEmpty()) {
            ActionResult ret = new ActionResult(AREA, isPerform, actions, ad.filePath());
            ret.fail("failed to deserialise confirm info");
            return ret;
        }
        // This path opens its own client and closes it after the actions; a missing connection
        // becomes a failed result instead of an exception.
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            return act(ad.filePath(), taskId, actions, info.get(), rest, isPerform);
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            ActionResult ret = new ActionResult(AREA, isPerform, actions, ad.filePath());
            ret.fail(ex.getMessage());
            return ret;
        }
    }

    private ActionResult act(String path, String taskId, List<Action> actions, ConfluenceConfirmInfo info,
            ConfluenceRestBase rest, boolean isPerform) {
        ActionResult ret = new ActionResult(AREA, isPerform, actions, path);
        // For a comment or attachment this is its parent page, so a label action found on an
        // attachment labels the page that holds it.
        String id = info.getActionableId();
        try {
            // Fetched before any action both to check that the content still exists and to give
            // move and restrict the page JSON (ancestors, creator, version author).
            Optional<JSONObject> page = rest.getContent(id);
            if (page.isEmpty()) {
                LOG.log(Level.WARNING, "Content {0} of {1} is gone", new Object[]{id, path});
                ret.na();
                return ret;
            }
            // Posted once per content, before the first change, not once per action.
            EventBus.eventBus.post(new ActionChangingEvent(id, AREA));
            for (Action act : actions) {
                switch (act.getType()) {
                    case CONFLUENCE_LABEL -> {
                        if (isPerform) {
                            rest.addLabel(id, act.getValue());
                        } else {
                            rest.removeLabel(id, act.getValue());
                        }
                        ret.ok();
                    }
                    case CONFLUENCE_COMMENT -> comment(rest, taskId, id, act.getValue(), isPerform, ret);
                    case CONFLUENCE_RESTRICT_TO_OWNER, CONFLUENCE_RESTRICT_TO_USER, CONFLUENCE_RESTRICT_TO_GROUP ->
                        restrict(rest, taskId, id, act, page.get(), isPerform, ret);
                    case CONFLUENCE_MOVE -> move(rest, taskId, id, act.getValue(), page.get(), isPerform, ret);
                    case CONFLUENCE_COPY -> copy(rest, taskId, id, act.getValue(), isPerform, ret);
                    // Action types meant for other areas fail individually, while the remaining
                    // actions in the list still run.
                    default -> ret.fail(act.getType() + " is not supported by this agent");
                }
            }
        } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex) {
            // A REST failure in any helper lands here, so actions later in the list are not
            // attempted for this content.
            LOG.log(Level.WARNING, "Actions on {0} failed: {1}", new Object[]{path, ex.getMessage()});
            ret.fail(ex.getMessage());
        }
        return ret;
    }

    private void comment(ConfluenceRestBase rest, String taskId, String id, String text, boolean isPerform,
            ActionResult ret) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The key joins the content id and the action kind, so a task holds at most one recorded
        // comment per page.
        String key = id + " comment";
        Optional<String> added = undoStore.get(taskId, key);
        // Perform only when nothing is recorded, so re-running the same task adds no second
        // comment. Undo only acts when a comment id was recorded; any other combination is not
        // applicable.
        if (isPerform && added.isEmpty()) {
            // The returned id of the new comment is kept so the undo deletes exactly that comment.
            undoStore.putIfAbsent(taskId, key, rest.addComment(id, text));
            ret.ok();
        } else if (!isPerform && added.isPresent()) {
            // The delete comes before the record is removed; if the delete throws, the record
            // stays and a later undo can try again.
            rest.deleteContent(added.get());
            undoStore.remove(taskId, key);
            ret.ok();
        } else {
            ret.na();
        }
    }

    /**
     * Moves the page under the target page (the action's value, a page id); the undo moves it back
     * under its old parent.
     */
    private void move(ConfluenceRestBase rest, String taskId, String id, String targetId, JSONObject page,
            boolean isPerform, ActionResult ret) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        String key = id + " move";
        if (isPerform) {
            // The parent is recorded before the move. With putIfAbsent, a second move in the same
            // task keeps the first parent. A top-level page records "" because parentIdOf gives ""
            // when there are no ancestors.
            undoStore.putIfAbsent(taskId, key, ConfluenceSpaceIterator.parentIdOf(page));
            rest.movePage(id, targetId);
            ret.ok();
            return;
        }
        Optional<String> oldParent = undoStore.get(taskId, key);
        // An empty parent means the page sat at the top of its space, so there is no page to move
        // it back under and the undo is not applicable.
        if (oldParent.isEmpty() || oldParent.get().isEmpty()) {
            ret.na();
            return;
        }
        rest.movePage(id, oldParent.get());
        undoStore.remove(taskId, key);
        ret.ok();
    }

    /**
     * Copies the page under the target page (the action's value, a page id); the undo deletes the
     * copy.
     */
    private void copy(ConfluenceRestBase rest, String taskId, String id, String targetId, boolean isPerform,
            ActionResult ret) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        String key = id + " copy";
        Optional<String> copied = undoStore.get(taskId, key);
        // Same guard as comment: one copy per page per task, and the undo deletes only a recorded
        // copy id.
        if (isPerform && copied.isEmpty()) {
            undoStore.putIfAbsent(taskId, key, rest.copyPage(id, targetId));
            ret.ok();
        } else if (!isPerform && copied.isPresent()) {
            rest.deleteContent(copied.get());
            undoStore.remove(taskId, key);
            ret.ok();
        } else {
            ret.na();
        }
    }

    private void restrict(ConfluenceRestBase rest, String taskId, String id, Action act, JSONObject page,
            boolean isPerform, ActionResult ret) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        if (!isPerform) {
            // Restrictions are keyed by the bare content id, shared by all three restriction
            // kinds, so there is one record per page per task.
            Optional<String> old = undoStore.get(taskId, id);
            if (old.isEmpty()) {
                ret.na();
                return;
            }
            JSONObject o = new JSONObject(old.get());
            // The record is the JSON of getReadRestrictions. The account ids under user.results
            // and the group names under group.results are restored together. For example,
            // {"user":{"results":[{"accountId":"a1"}]}} restores users [a1] and no groups.
            rest.setReadRestrictions(id, names(o.optJSONObject("user"), "accountId"), names(o.optJSONObject("group"), "name"));
            undoStore.remove(taskId, id);
            ret.ok();
            return;
        }
        // Saved before changing anything. Restricting to a user and then to a group in one task
        // still undoes to the state before the first restriction.
        undoStore.putIfAbsent(taskId, id, rest.getReadRestrictions(id).toString());
        switch (act.getType()) {
            case CONFLUENCE_RESTRICT_TO_OWNER -> {
                // The owner is the creator from history. If that is absent, it is the version
                // author. Empty-object defaults make missing fields give an accountId of ""
                // instead of a null dereference.
                JSONObject by = page.optJSONObject("history", new JSONObject()).optJSONObject("createdBy");
                if (by == null) {
                    by = page.optJSONObject("version", new JSONObject()).optJSONObject("by", new JSONObject());
                }
                rest.setReadRestrictions(id, List.of(by.optString("accountId")), List.of());
            }
            case CONFLUENCE_RESTRICT_TO_USER -> rest.setReadRestrictions(id, List.of(act.getValue()), List.of());
            // Reached only by CONFLUENCE_RESTRICT_TO_GROUP, given the case list in act; the
            // action's value is used as the group name.
            default -> rest.setReadRestrictions(id, List.of(), List.of(act.getValue()));
        }
        ret.ok();
    }

    /**
     * A null restriction or a missing results array gives an empty list; an entry without the
     * field contributes "".
     */
    private static List<String> names(JSONObject restriction, String field) {
        List<String> ret = new ArrayList<>();
        JSONArray results = restriction == null ? null : restriction.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            ret.add(results.getJSONObject(i).optString(field));
        }
        return ret;
    }
}
