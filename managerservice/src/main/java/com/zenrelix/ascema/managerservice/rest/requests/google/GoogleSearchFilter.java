/*
 * Carries Google search settings between the web layer and GoogleSearchConfiguration: which
 * services (drives, mail, calendar) and document kinds (docs, spreadsheets, presentations) to
 * search, and whether to cover all users and groups or specific ones. toConfig builds a new
 * configuration from the current fields, and the configuration constructor fills the fields from
 * an existing one, so a round trip keeps all ten values. The no-argument constructor plus setters
 * lets a filter be filled in field by field.
 */
package com.zenrelix.ascema.managerservice.rest.requests.google;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.Set;

public class GoogleSearchFilter implements Serializable
{
    private static final long serialVersionUID = 1L;
    private boolean searchDrives;
    private boolean searchMail;
    private boolean searchCalendar;

    private boolean searchGoogleDocs;
    private boolean searchGoogleSpreadSheet;
    private boolean searchGooglePresentation;

    /**
     * The all-users flag and the specific set travel side by side; nothing here checks one against
     * the other, so both pass through unchanged.
     */
    private boolean searchAllUsers;
    private Set<CloudUser> specificUsers;

    private boolean searchAllGroups;
    private Set<CloudGroup> specificGroups;

    public GoogleSearchFilter() { }

    /**
     * Copies each field through its getter into a fresh configuration; the user and group sets are
     * passed as the same references this filter holds, with no copy made here.
     */
    public GoogleSearchConfiguration toConfig()
    {
        GoogleSearchConfiguration config = new GoogleSearchConfiguration();
        config.setSearchDrives(isSearchDrives());
        config.setSearchMail(isSearchMail());
        config.setSearchCalendar(isSearchCalendar());
        config.setSearchGoogleDocs(isSearchGoogleDocs());
        config.setSearchGooglePresentation(isSearchGooglePresentation());
        config.setSearchGoogleSpreadSheet(isSearchGoogleSpreadSheet());
        config.setSearchAllUsers(isSearchAllUsers());
        config.setSpecificUsers(getSpecificUsers());
        config.setSearchAllGroups(isSearchAllGroups());
        config.setSpecificGroups(getSpecificGroups());

        return config;
    }

    /**
     * Reads every setting back from config; a null config throws NullPointerException on the first
     * call, and the sets are kept as the same references the configuration returns.
     */
    public GoogleSearchFilter(GoogleSearchConfiguration config)
    {
        searchDrives = config.isSearchDrives();
        searchMail = config.isSearchMail();
        searchCalendar = config.isSearchCalendar();
        searchGoogleDocs = config.isSearchGoogleDocs();
        searchGooglePresentation = config.isSearchGooglePresentation();
        searchGoogleSpreadSheet = config.isSearchGoogleSpreadSheet();

        searchAllUsers = config.isSearchAllUsers();
        specificUsers = config.getSpecificUsers();

        searchAllGroups = config.isSearchAllGroups();
        specificGroups = config.getSpecificGroups();
    }


    public boolean isSearchDrives()
    {
        return searchDrives;
    }

    public void setSearchDrives(boolean searchDrives)
    {
        this.searchDrives = searchDrives;
    }

    public boolean isSearchMail()
    {
        return searchMail;
    }

    public void setSearchMail(boolean searchMail)
    {
        this.searchMail = searchMail;
    }

    public boolean isSearchCalendar()
    {
        return searchCalendar;
    }

    public void setSearchCalendar(boolean searchCalendar)
    {
        this.searchCalendar = searchCalendar;
    }

    public boolean isSearchAllUsers()
    {
        return searchAllUsers;
    }

    public void setSearchAllUsers(boolean searchAllUsers)
    {
        this.searchAllUsers = searchAllUsers;
    }

    public Set<CloudUser> getSpecificUsers()
    {
        return specificUsers;
    }

    public void setSpecificUsers(Set<CloudUser> specificUsers)
    {
        this.specificUsers = specificUsers;
    }

    public boolean isSearchAllGroups()
    {
        return searchAllGroups;
    }

    public void setSearchAllGroups(boolean searchAllGroups)
    {
        this.searchAllGroups = searchAllGroups;
    }

    public Set<CloudGroup> getSpecificGroups()
    {
        return specificGroups;
    }

    public void setSpecificGroups(Set<CloudGroup> specificGroups)
    {
        this.specificGroups = specificGroups;
    }

    /**
     * The three document-kind toggles are independent of the service toggles above; toConfig and
     * the configuration constructor move each one on its own, whether or not drive search is on.
     */
    public boolean isSearchGoogleDocs()
    {
        return searchGoogleDocs;
    }

    public void setSearchGoogleDocs(boolean searchGoogleDocs)
    {
        this.searchGoogleDocs = searchGoogleDocs;
    }

    public boolean isSearchGoogleSpreadSheet()
    {
        return searchGoogleSpreadSheet;
    }

    public void setSearchGoogleSpreadSheet(boolean searchGoogleSpreadSheet)
    {
        this.searchGoogleSpreadSheet = searchGoogleSpreadSheet;
    }

    public boolean isSearchGooglePresentation()
    {
        return searchGooglePresentation;
    }

    public void setSearchGooglePresentation(boolean searchGooglePresentation)
    {
        this.searchGooglePresentation = searchGooglePresentation;
    }
}
