package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

/**
 * The restrictions a search's actions took off Confluence content, kept so the actions can be
 * undone. One store serves the whole agent.
 *
 * <p>One row per task and content (the read restrictions before the action, as JSON) in the table
 * CONFLUENCEPERMUNDO of the agent's database.
 */
public class ConfluencePermissionsUndoStore extends SimpleUndoStore {

    /**
     * Built once when the class loads. The private constructor keeps it the only instance, so
     * every caller shares the one table.
     */
    private static final ConfluencePermissionsUndoStore STORE = new ConfluencePermissionsUndoStore();

    private ConfluencePermissionsUndoStore() {
        super("CONFLUENCEPERMUNDO");
    }

    public static ConfluencePermissionsUndoStore getStore() {
        return STORE;
    }

    /**
     * Keeps the restrictions to restore, unless some are kept for the task and content already
     * (those are the ones from before the task's first action).
     */
    public synchronized void putIfAbsent(String taskId, String contentId, String restrictions) {
        // The check and the put run under this store's lock, so two callers of this method cannot
        // both write for the same task and content. A later action never replaces the restrictions
        // kept first.
        if (get(taskId, contentId).isEmpty()) {
            put(taskId, contentId, restrictions);
        }
    }
}
