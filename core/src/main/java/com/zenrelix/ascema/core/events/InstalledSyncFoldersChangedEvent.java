package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.HashSet;
import java.util.Set;

/**
 * The sync products (OneDrive, Dropbox...) found on this device changed.
 */
public class InstalledSyncFoldersChangedEvent {

    private final Set<SyncFolder> syncFolders;

    /**
     * Copies the set, as posters may hand over a live view of a map they go on changing.
     */
    public InstalledSyncFoldersChangedEvent(Set<SyncFolder> syncFolders) {
        this.syncFolders = new HashSet<>(syncFolders);
    }

    /**
     * This is the event's own copy, and every handler shares the same set.
     */
    public Set<SyncFolder> getSyncFolders() {
        return syncFolders;
    }
}
