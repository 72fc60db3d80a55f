/*
 * Carries one sync product's change of folders to listeners: the product itself, with its folder
 * lists from before and after the move, held as given and read back through the getters.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

/**
 * The folders a sync product keeps on this device moved.
 */
public class SyncFolderConfigChangedEvent {

    private final SyncFolder syncFolder;
    /**
     * Folder paths as strings, from before the move; newFolders holds the paths after it.
     */
    private final List<String> oldFolders;
    private final List<String> newFolders;

    public SyncFolderConfigChangedEvent(SyncFolder syncFolder, List<String> oldFolders, List<String> newFolders) {
        this.syncFolder = syncFolder;
        this.oldFolders = oldFolders;
        this.newFolders = newFolders;
    }

    public SyncFolder getSyncFolder() {
        return syncFolder;
    }

    public List<String> getOldFolders() {
        return oldFolders;
    }

    public List<String> getNewFolders() {
        return newFolders;
    }
}
