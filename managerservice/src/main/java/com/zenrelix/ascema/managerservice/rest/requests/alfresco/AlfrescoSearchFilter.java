/*
 * Carries six Alfresco search-area flags between the REST layer and AlfrescoSearchConfiguration.
 * One constructor copies the flags from a stored configuration, toConfig builds a fresh
 * configuration from the current values, and the getters and setters let a request body fill or
 * read them one at a time. A filter built from a config and turned back with toConfig yields the
 * same six values.
 */
package com.zenrelix.ascema.managerservice.rest.requests.alfresco;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;

import java.io.Serializable;

public class AlfrescoSearchFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean searchGuestHome;
    private boolean searchUserHomes;
    private boolean searchShared;
    private boolean searchImapAttachments;
    private boolean searchImapHome;
    private boolean searchSites;

    /**
     * Leaves all six flags false until setters fill them.
     */
    public AlfrescoSearchFilter()
    {

    }

    /**
     * Reads each flag once from config, which must not be null; later changes to config do not
     * reach this filter, since the flags are primitive copies.
     */
    public AlfrescoSearchFilter(AlfrescoSearchConfiguration config)
    {
        searchGuestHome = config.isSearchGuestHome();
        searchUserHomes = config.isSearchUserHomes();
        searchShared = config.isSearchShared();
        searchImapAttachments = config.isSearchImapAttachments();
        searchImapHome = config.isSearchImapHome();
        searchSites = config.isSearchSites();
    }

    /**
     * Returns a new configuration on each call; the values are primitive copies, so editing the
     * result never changes this filter.
     */
    public AlfrescoSearchConfiguration toConfig()
    {
        AlfrescoSearchConfiguration config = new AlfrescoSearchConfiguration();
        config.setSearchGuestHome(this.isSearchGuestHome());
        config.setSearchImapAttachments(this.isSearchImapAttachments());
        config.setSearchImapHome(this.isSearchImapHome());
        config.setSearchShared(this.isSearchShared());
        config.setSearchSites(this.isSearchSites());
        config.setSearchUserHomes(this.isSearchUserHomes());

        return config;
    }

    public boolean isSearchGuestHome() {
        return searchGuestHome;
    }

    public void setSearchGuestHome(boolean searchGuestHome) {
        this.searchGuestHome = searchGuestHome;
    }

    public boolean isSearchUserHomes() {
        return searchUserHomes;
    }

    public void setSearchUserHomes(boolean searchUserHomes) {
        this.searchUserHomes = searchUserHomes;
    }

    public boolean isSearchShared() {
        return searchShared;
    }

    public void setSearchShared(boolean searchShared) {
        this.searchShared = searchShared;
    }

    public boolean isSearchImapAttachments() {
        return searchImapAttachments;
    }

    public void setSearchImapAttachments(boolean searchImapAttachments) {
        this.searchImapAttachments = searchImapAttachments;
    }

    public boolean isSearchImapHome() {
        return searchImapHome;
    }

    public void setSearchImapHome(boolean searchImapHome) {
        this.searchImapHome = searchImapHome;
    }

    public boolean isSearchSites() {
        return searchSites;
    }

    public void setSearchSites(boolean searchSites) {
        this.searchSites = searchSites;
    }
}
