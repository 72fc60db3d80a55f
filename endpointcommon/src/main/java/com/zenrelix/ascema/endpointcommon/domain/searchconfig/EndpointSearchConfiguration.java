package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//************ Agent configuration **************

// configuration of a folder search on an endpoint or file server
public class EndpointSearchConfiguration implements Serializable {
    /**
     * Serialized inside search commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive flags, so each is false unless set, including when it is missing from serialized
     * data.
     */
    private boolean searchHiddenFolders;        // folders marked hidden
    private boolean searchSystemFolders;        // folders marked as system folders
    private boolean searchSyncFolders;          // cloud sync folders (OneDrive, Dropbox, ...)
    private boolean searchSharedFolders;        // network shares
    /**
     * Folders to search; empty means the agent's default locations.
     */
    private List<String> includePaths;
    private List<String> excludePaths;          // folders (and everything below) to skip

    /**
     * Every flag off and both path lists empty.
     */
    public EndpointSearchConfiguration() {
        // Both lists start empty, not null, so a default configuration searches the default
        // locations with nothing excluded.
        includePaths = new ArrayList<>();
        excludePaths = new ArrayList<>();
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

    public boolean isSearchSyncFolders() {
        return searchSyncFolders;
    }

    public void setSearchSyncFolders(boolean searchSyncFolders) {
        this.searchSyncFolders = searchSyncFolders;
    }

    public boolean isSearchSharedFolders() {
        return searchSharedFolders;
    }

    public void setSearchSharedFolders(boolean searchSharedFolders) {
        this.searchSharedFolders = searchSharedFolders;
    }

    public List<String> getIncludePaths() {
        // The list itself, not a copy; adding to it changes this configuration.
        return includePaths;
    }

    public void setIncludePaths(List<String> includePaths) {
        // Stored as given. Null stays null and is not turned into an empty list.
        this.includePaths = includePaths;
    }

    public List<String> getExcludePaths() {
        return excludePaths;
    }

    /**
     * The exclude list works the same way: the list passed in is kept, not copied.
     */
    public void setExcludePaths(List<String> excludePaths) {
        this.excludePaths = excludePaths;
    }
}
