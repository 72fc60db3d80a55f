package com.zenrelix.ascema.o365.jobrunner.drive;

/**
 * Keeps what is needed to undo the permission changes made on Office 365 items. Not yet written:
 * the Office 365 connector issue completes it.
 */
public class O365PermissionUndoStore {

    private static final O365PermissionUndoStore STORE = new O365PermissionUndoStore();

    public static O365PermissionUndoStore getStore() {
        return STORE;
    }
}
