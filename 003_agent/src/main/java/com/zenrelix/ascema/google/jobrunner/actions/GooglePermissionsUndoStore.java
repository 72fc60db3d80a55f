package com.zenrelix.ascema.google.jobrunner.actions;

/**
 * Keeps what is needed to undo the permission changes made on Google Workspace items. Not yet written:
 * the Google Workspace connector issue completes it.
 */
public class GooglePermissionsUndoStore {

    private static final GooglePermissionsUndoStore STORE = new GooglePermissionsUndoStore();

    public static GooglePermissionsUndoStore getStore() {
        return STORE;
    }
}
