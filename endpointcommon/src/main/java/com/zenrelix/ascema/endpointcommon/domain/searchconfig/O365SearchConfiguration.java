/*
 * Holds the Microsoft 365 part of a search: seven service switches and the users and groups it
 * covers, each chosen by an all flag beside a specific set. It is filled through setters that
 * store what they get without checks, null sets included, and its getters hand out the stored sets
 * themselves.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

//************ Agent configuration **************

// configuration of the Microsoft 365 search: which services, for which users and groups
public class O365SearchConfiguration implements Serializable {
    /**
     * Serialized inside search commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    private boolean searchChat;                 // chats
    private boolean searchDrives;               // OneDrive
    private boolean searchMail;                 // Outlook mail
    private boolean searchNotes;                // OneNote
    private boolean searchSites;                // SharePoint sites
    private boolean searchCalendar;             // calendars
    private boolean searchTeams;                // Teams channels

    /**
     * When true the specific users are not looked at.
     */
    private boolean searchAllUsers;
    private Set<CloudUser> specificUsers;

    /**
     * When true the specific groups are not looked at.
     */
    private boolean searchAllGroups;
    private Set<CloudGroup> specificGroups;

    /**
     * Every service off; all users and all groups, with empty specific sets.
     */
    public O365SearchConfiguration() {
        searchAllUsers = true;
        // Creating the sets up front lets callers add to them straight after construction without
        // a null check.
        specificUsers = new HashSet<>();
        searchAllGroups = true;
        specificGroups = new HashSet<>();
    }

    public boolean isSearchChat() {
        return searchChat;
    }

    public void setSearchChat(boolean searchChat) {
        this.searchChat = searchChat;
    }

    public boolean isSearchDrives() {
        return searchDrives;
    }

    public void setSearchDrives(boolean searchDrives) {
        this.searchDrives = searchDrives;
    }

    public boolean isSearchMail() {
        return searchMail;
    }

    public void setSearchMail(boolean searchMail) {
        this.searchMail = searchMail;
    }

    public boolean isSearchNotes() {
        return searchNotes;
    }

    public void setSearchNotes(boolean searchNotes) {
        this.searchNotes = searchNotes;
    }

    public boolean isSearchSites() {
        return searchSites;
    }

    public void setSearchSites(boolean searchSites) {
        this.searchSites = searchSites;
    }

    public boolean isSearchCalendar() {
        return searchCalendar;
    }

    public void setSearchCalendar(boolean searchCalendar) {
        this.searchCalendar = searchCalendar;
    }

    public boolean isSearchTeams() {
        return searchTeams;
    }

    public void setSearchTeams(boolean searchTeams) {
        this.searchTeams = searchTeams;
    }

    public boolean isSearchAllUsers() {
        return searchAllUsers;
    }

    /**
     * Setting this true does not clear the specific users, so turning it false again brings the
     * same set back into force.
     */
    public void setSearchAllUsers(boolean searchAllUsers) {
        this.searchAllUsers = searchAllUsers;
    }

    /**
     * Returns the set held here, not a copy, so adding to it changes this configuration.
     */
    public Set<CloudUser> getSpecificUsers() {
        return specificUsers;
    }

    /**
     * Stores the given set by reference, so later changes to it show here; duplicates within it
     * are decided by CloudUser's equals and hashCode.
     */
    public void setSpecificUsers(Set<CloudUser> specificUsers) {
        this.specificUsers = specificUsers;
    }

    public boolean isSearchAllGroups() {
        return searchAllGroups;
    }

    /**
     * As with users, turning this on leaves the specific groups in place.
     */
    public void setSearchAllGroups(boolean searchAllGroups) {
        this.searchAllGroups = searchAllGroups;
    }

    public Set<CloudGroup> getSpecificGroups() {
        return specificGroups;
    }

    /**
     * Stores the given set by reference, like the user setter; getSpecificGroups hands the same
     * set back.
     */
    public void setSpecificGroups(Set<CloudGroup> specificGroups) {
        this.specificGroups = specificGroups;
    }
}
