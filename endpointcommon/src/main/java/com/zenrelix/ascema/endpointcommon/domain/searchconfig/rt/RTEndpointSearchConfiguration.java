package com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt;

import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Real-time protection settings of an endpoint: the folders watched and how files there are
 * treated.
 */
public class RTEndpointSearchConfiguration implements Serializable {
    /**
     * Serialized inside RT commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    private List<SyncFolder> syncFolders;       // cloud sync folders watched
    private List<SpecialFolder> specialFolders; // predefined folders (documents, desktop, ...) watched
    private boolean protectExternalDrives;      // watch drives as they are plugged in
    private boolean searchHiddenFolders;
    private boolean searchSystemFolders;
    private boolean quarantine;                 // files may be quarantined as they are found

    /**
     * No folders watched and every flag off.
     */
    public RTEndpointSearchConfiguration() {
        // Both lists start empty rather than null, so addSyncFolder and the getters work on a new
        // configuration, and its serialised form carries empty lists.
        syncFolders = new ArrayList<>();
        specialFolders = new ArrayList<>();
    }

    public List<SyncFolder> getSyncFolders() {
        // The list itself is returned, so changes made through it change this configuration.
        return syncFolders;
    }

    /**
     * Adds the sync folder with this display name, as the UI sends it; an unknown name or one
     * already in the list is left out.
     */
    public void addSyncFolder(String displayName) {
        Optional<SyncFolder> sf = SyncFolder.fromDisplayName(displayName);
        if (sf.isPresent() && !syncFolders.contains(sf.get())) {
            syncFolders.add(sf.get());
        }
    }

    public List<SpecialFolder> getSpecialFolders() {
        return specialFolders;
    }

    public void setSpecialFolders(List<SpecialFolder> specialFolders) {
        // The list passed is kept, not copied; later changes to it show here.
        this.specialFolders = specialFolders;
    }

    public boolean isProtectExternalDrives() {
        return protectExternalDrives;
    }

    public void setProtectExternalDrives(boolean protectExternalDrives) {
        this.protectExternalDrives = protectExternalDrives;
    }

    public boolean isSearchHiddenFolders() {
        return searchHiddenFolders;
    }

    public void setSearchHiddenFolders(boolean searchHiddenFolders) {
        this.searchHiddenFolders = searchHiddenFolders;
    }

    public boolean isSearchSystemFolders() {
        return searchSystemFolders;
    }

    public void setSearchSystemFolders(boolean searchSystemFolders) {
        this.searchSystemFolders = searchSystemFolders;
    }

    public boolean isQuarantine() {
        return quarantine;
    }

    public void setQuarantine(boolean quarantine) {
        this.quarantine = quarantine;
    }
}
