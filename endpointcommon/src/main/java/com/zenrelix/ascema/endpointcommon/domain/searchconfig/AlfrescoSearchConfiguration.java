package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;

//************ Agent configuration **************

// configuration of the Alfresco search: which parts of the repository are searched
public class AlfrescoSearchConfiguration implements Serializable {
    /**
     * Serialized inside search commands, so renaming or retyping fields breaks stored commands.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive flags, so a field missing from a serialized stream, or from JSON read through the
     * setters, stays false. There is no equals or hashCode, so two configurations with the same
     * flags are equal only if they are the same object.
     */
    private boolean searchGuestHome;            // guest home folder
    private boolean searchUserHomes;            // user home folders
    private boolean searchShared;               // the shared folder
    private boolean searchImapAttachments;      // IMAP attachments
    private boolean searchImapHome;             // IMAP home
    private boolean searchSites;                // site document libraries

    /**
     * Every area starts switched off.
     */
    public AlfrescoSearchConfiguration() {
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
