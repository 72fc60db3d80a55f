/*
 * Mirrors the folder and path options of an EndpointSearchConfiguration in a serializable form.
 * One constructor copies the options from a configuration, and toConfig builds a fresh
 * configuration from them. A filter can therefore be read from a stored configuration, edited and
 * turned back into one. Both path lists start empty rather than null.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean searchHiddenFolders;
    private boolean searchSystemFolders;
    private boolean searchSyncFolders;
    private boolean searchSharedFolders;
    private List<String> includePaths = new ArrayList<>();
    private List<String> excludePaths = new ArrayList<>();

    public SearchFilter() {
    }

    /**
     * config must not be null. A null include or exclude list in the configuration becomes a new
     * empty list, so after this constructor the getters never return null.
     */
    public SearchFilter(EndpointSearchConfiguration config) {
        searchSyncFolders = config.isSearchSyncFolders();
        searchSharedFolders = config.isSearchSharedFolders();
        searchHiddenFolders = config.isSearchHiddenFolders();
        searchSystemFolders = config.isSearchSystemFolders();
        excludePaths = config.getExcludePaths() == null ? new ArrayList<>() : config.getExcludePaths();
        includePaths = config.getIncludePaths() == null ? new ArrayList<>() : config.getIncludePaths();
    }

    public EndpointSearchConfiguration toConfig() {
        EndpointSearchConfiguration config = new EndpointSearchConfiguration();
        config.setSearchSharedFolders(searchSharedFolders);
        config.setSearchSyncFolders(searchSyncFolders);
        config.setSearchHiddenFolders(isSearchHiddenFolders());
        config.setSearchSystemFolders(isSearchSystemFolders());
        // The lists are passed by reference, not copied, so the new configuration and this filter
        // share the same list objects.
        config.setExcludePaths(excludePaths);
        config.setIncludePaths(includePaths);
        return config;
    }

    public boolean isSearchHiddenFolders() {
        return searchHiddenFolders;
    }

    public boolean isSearchSystemFolders() {
        return searchSystemFolders;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public List<String> getExcludePaths() {
        return excludePaths;
    }

    public boolean isSearchSyncFolders() {
        return searchSyncFolders;
    }

    public boolean isSearchSharedFolders() {
        return searchSharedFolders;
    }

}
