/*
 * Builds a serializable web view of a stored database credential: display name, creator, creation
 * date as text, the stored JSON credential string, a SecureStrings wrapper, and the stored queries
 * converted to WebDbQuery objects. The in-use flag starts false and is the only mutable field;
 * callers set it afterwards with setInUse.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class WebSavedDatabaseCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String displayName;
    private final String jsonCredentials;
    private final String createdBy;
    private final String createdDate;
    private final SecureStrings secureStrings;
    private boolean inUse;
    private final List<WebDbQuery> queries;

    /**
     * Leaves createdDate, secureStrings and queries null, unlike the mapping constructor, so code
     * reading such an instance must handle null in those three getters.
     */
    public WebSavedDatabaseCredentials () {
        this.createdBy = "";
        this.jsonCredentials = "";
        this.displayName = "";
        this.createdDate = null;
        this.secureStrings = null;
        this.inUse = false;
        this.queries = null;
    }

    public WebSavedDatabaseCredentials (DatabaseCredentialStored s) {

        this.displayName = s.getDisplayName ();
        this.inUse = false;
        this.createdBy = s.getCreatedBy ();
        this.createdDate = s.getCreatedDate ().toString ();
        Optional<DatabaseCredentials> opt = s.getCredentials ();
        // Without stored credentials an empty SecureStrings is built, so instances from this
        // constructor never return null from getSecureStrings.
        if (opt.isPresent ()) {
            this.secureStrings = new SecureStrings (opt.get ());
        } else {
            this.secureStrings = new SecureStrings ();
        }
        this.jsonCredentials = s.jsonCredentialsString ();
        
        // Each stored query is first turned into its DBQuery form and then wrapped; an empty
        // stored collection gives an empty list.
        this.queries = s.getQueries ()
                        .stream ()
                        .map (q -> new WebDbQuery (q.toDBQuery ()))
                        .collect (Collectors.toList ());
    }

    public String getDisplayName () {
        return displayName;
    }

    public String getJsonCredentials () {
        return jsonCredentials;
    }

    public String getCreatedBy () {
        return createdBy;
    }

    public String getCreatedDate () {
        return createdDate;
    }

    public SecureStrings getSecureStrings () {
        return secureStrings;
    }

    public boolean isInUse () {
        return inUse;
    }

    public void setInUse (boolean inUse) {
        this.inUse = inUse;
    }

    public List<WebDbQuery> getQueries () {
        return queries;
    }

}
