package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

//************ Agent configuration **************

// configuration of the Google Workspace search: which services and file kinds, for which users
public class GoogleSearchConfiguration implements Serializable {
    /**
     * Serialized inside search commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The three services and the three native file kinds are separate flags, all false unless set.
     * No setter changes another flag.
     */
    private boolean searchDrives;               // Google Drive
    private boolean searchMail;                 // Gmail
    private boolean searchCalendar;             // Google Calendar

    // native Google files in Drive
    private boolean searchGoogleDocs;
    private boolean searchGoogleSpreadSheet;
    private boolean searchGooglePresentation;

    /**
     * When true the specific users are not looked at.
     */
    private boolean searchAllUsers;
    /**
     * Only read when searchAllUsers is false. Switching searchAllUsers on does not clear it, so
     * switching it back off restores the earlier choice.
     */
    private Set<CloudUser> specificUsers;

    /**
     * When true the specific groups are not looked at.
     */
    private boolean searchAllGroups;
    private Set<CloudGroup> specificGroups;

    /**
     * Every service off; all users and all groups, with empty specific sets.
     */
    public GoogleSearchConfiguration() {
        // All users and all groups by default, so the empty specific sets narrow nothing until a
        // flag is turned off.
        searchAllUsers = true;
        // A set, so a user given twice is kept once, as far as CloudUser's own equals makes them
        // equal.
        specificUsers = new HashSet<>();
        searchAllGroups = true;
        specificGroups = new HashSet<>();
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

    public boolean isSearchCalendar() {
        return searchCalendar;
    }

    public void setSearchCalendar(boolean searchCalendar) {
        this.searchCalendar = searchCalendar;
    }

    public boolean isSearchGoogleDocs() {
        return searchGoogleDocs;
    }

    public void setSearchGoogleDocs(boolean searchGoogleDocs) {
        this.searchGoogleDocs = searchGoogleDocs;
    }

    public boolean isSearchGoogleSpreadSheet() {
        return searchGoogleSpreadSheet;
    }

    public void setSearchGoogleSpreadSheet(boolean searchGoogleSpreadSheet) {
        this.searchGoogleSpreadSheet = searchGoogleSpreadSheet;
    }

    public boolean isSearchGooglePresentation() {
        return searchGooglePresentation;
    }

    public void setSearchGooglePresentation(boolean searchGooglePresentation) {
        this.searchGooglePresentation = searchGooglePresentation;
    }

    public boolean isSearchAllUsers() {
        return searchAllUsers;
    }

    public void setSearchAllUsers(boolean searchAllUsers) {
        this.searchAllUsers = searchAllUsers;
    }

    public Set<CloudUser> getSpecificUsers() {
        // The live set: changes made through it change this configuration.
        return specificUsers;
    }

    public void setSpecificUsers(Set<CloudUser> specificUsers) {
        // Kept as given, without a copy; null stays null.
        this.specificUsers = specificUsers;
    }

    public boolean isSearchAllGroups() {
        return searchAllGroups;
    }

    public void setSearchAllGroups(boolean searchAllGroups) {
        this.searchAllGroups = searchAllGroups;
    }

    public Set<CloudGroup> getSpecificGroups() {
        return specificGroups;
    }

    public void setSpecificGroups(Set<CloudGroup> specificGroups) {
        this.specificGroups = specificGroups;
    }
}
