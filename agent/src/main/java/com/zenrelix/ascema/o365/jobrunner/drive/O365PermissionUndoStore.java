package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

/**
 * Keeps what is needed to undo the permission changes made on Microsoft 365 items: the sharing an
 * action removed from an item (as JSON, the recipients and roles to grant again), by the task that
 * acted and the item, until the action is undone.
 */
public class O365PermissionUndoStore extends SimpleUndoStore {

    /**
     * The constructor is private, so this single store is shared by every caller of getStore.
     */
    private static final O365PermissionUndoStore STORE = new O365PermissionUndoStore();

    public static O365PermissionUndoStore getStore() {
        return STORE;
    }

    private O365PermissionUndoStore() {
        super("O365PERMISSIONUNDO");
    }
}
