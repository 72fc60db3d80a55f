package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the sharing a task's action took from a Google Drive file (each permission's type, role
 * and e-mail address or domain), so the action can be undone; kept in the agent's undo table.
 */
public class GooglePermissionsUndoStore {

    /**
     * One instance per process. Its synchronized methods make read-append-write atomic only
     * through this instance.
     */
    private static final GooglePermissionsUndoStore STORE = new GooglePermissionsUndoStore();

    private final SimpleUndoStore store = SimpleUndoStore.getStore();

    public static GooglePermissionsUndoStore getStore() {
        return STORE;
    }

    private static String key(String fileId) {
        // The prefix keeps these entries apart from a task's other entries in the shared undo
        // table.
        return "google-permissions:" + fileId;
    }

    /**
     * Adds the permissions to those kept for the task and file.
     */
    public synchronized void putRemoved(String taskId, String fileId, List<JSONObject> removed) {
        // The old list comes first, then the new one. Duplicates are not merged.
        JSONArray a = new JSONArray();
        getRemoved(taskId, fileId).forEach(a::put);
        removed.forEach(a::put);
        store.put(taskId, key(fileId), a.toString());
    }

    /**
     * The permissions taken from the file by the task's actions; empty when none are kept.
     */
    public synchronized List<JSONObject> getRemoved(String taskId, String fileId) {
        List<JSONObject> ret = new ArrayList<>();
        store.get(taskId, key(fileId)).ifPresent(s -> {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                ret.add(a.getJSONObject(i));
            }
        });
        return ret;
    }

    /**
     * Forgets them, once given back.
     */
    public synchronized void remove(String taskId, String fileId) {
        store.remove(taskId, key(fileId));
    }
}
