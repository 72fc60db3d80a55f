/*
 * Carries Office 365 search settings between the web layer and O365SearchConfiguration: seven
 * service toggles (chat, drives, mail, notes, sites, calendar, teams) and whether to cover all
 * users and groups or specific ones. toConfig builds a new configuration from the current fields,
 * and the configuration constructor fills the fields from an existing one, so a round trip keeps
 * all eleven values. The no-argument constructor plus setters lets a filter be filled in field by
 * field.
 */
package com.zenrelix.ascema.managerservice.rest.requests.o365;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.Set;

public class O365SearchFilter implements Serializable
{
    private static final long serialVersionUID = 1L;
    private boolean searchChat;
    private boolean searchDrives;
    private boolean searchMail;
    private boolean searchNotes;
    private boolean searchSites;
    private boolean searchCalendar;
    /**
     * Declared last among the toggles, yet toConfig and the configuration constructor handle it
     * first; the order has no effect because each value is moved by its own call.
     */
    private boolean searchTeams;

    /**
     * The all-users flag and the specific set travel side by side; nothing here checks one against
     * the other, so both pass through unchanged.
     */
    private boolean searchAllUsers;
    private Set<CloudUser> specificUsers;

    private boolean searchAllGroups;
    private Set<CloudGroup> specificGroups;

    public O365SearchFilter() { }

    /**
     * Reads searchTeams directly and the rest through getters, which return the same fields; the
     * user and group sets are passed as the references this filter holds, with no copy made here.
     */
    public O365SearchConfiguration toConfig()
    {
        O365SearchConfiguration config = new O365SearchConfiguration();
        config.setSearchTeams(searchTeams);
        config.setSearchChat(isSearchChat());
        config.setSearchDrives(isSearchDrives());
        config.setSearchMail(isSearchMail());
        config.setSearchNotes(isSearchNotes());
        config.setSearchSites(isSearchSites());
        config.setSearchCalendar(isSearchCalendar());
        config.setSearchAllUsers(isSearchAllUsers());
        config.setSpecificUsers(getSpecificUsers());
        config.setSearchAllGroups(isSearchAllGroups());
        config.setSpecificGroups(getSpecificGroups());

        return config;
    }

    /**
     * A null config throws NullPointerException on the first call; the sets are kept as the same
     * references the configuration returns.
     */
    public O365SearchFilter(O365SearchConfiguration config)
    {
        searchTeams = config.isSearchTeams();
        searchChat = config.isSearchChat();
        searchDrives = config.isSearchDrives();
        searchMail = config.isSearchMail();
        searchNotes = config.isSearchNotes();
        searchSites = config.isSearchSites();
        searchCalendar = config.isSearchCalendar();

        searchAllUsers = config.isSearchAllUsers();
        specificUsers = config.getSpecificUsers();

        searchAllGroups = config.isSearchAllGroups();
        specificGroups = config.getSpecificGroups();
    }

    public boolean isSearchChat()
    {
        return searchChat;
    }

    public void setSearchChat(boolean searchChat)
    {
        this.searchChat = searchChat;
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

    public boolean isSearchNotes()
    {
        return searchNotes;
    }

    public void setSearchNotes(boolean searchNotes)
    {
        this.searchNotes = searchNotes;
    }

    public boolean isSearchSites()
    {
        return searchSites;
    }

    public void setSearchSites(boolean searchSites)
    {
        this.searchSites = searchSites;
    }

    public boolean isSearchTeams()
    {
        return searchTeams;
    }

    public void setSearchTeams(boolean searchTeams)
    {
        this.searchTeams = searchTeams;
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

    /**
     * Returns the stored set itself, so changes made through it also reach any configuration built
     * from this filter by toConfig.
     */
    public Set<CloudGroup> getSpecificGroups()
    {
        return specificGroups;
    }

    public void setSpecificGroups(Set<CloudGroup> specificGroups)
    {
        this.specificGroups = specificGroups;
    }
}
