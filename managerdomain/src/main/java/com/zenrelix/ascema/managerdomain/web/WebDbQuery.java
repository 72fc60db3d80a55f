/*
 * Serializable pairing of a query string and display name taken from a DBQuery, plus an inUse flag
 * that always starts false and is the only field a setter can change.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.io.Serializable;

public class WebDbQuery implements Serializable {
    
    private static final long serialVersionUID = 1;

    private final String query;
    private final String displayName;
    private boolean inUse;

    public WebDbQuery() {        
        // Empty strings rather than null, so getQuery and getDisplayName on a default instance
        // never return null.
        this.query = "";
        this.displayName = "";
        this.inUse = false;
    }
    
    
    public WebDbQuery(DBQuery q) {        
        this.query = q.getQuery();
        this.displayName = q.getDisplayName();
        this.inUse = false;
    }    
    
    public String getQuery() {
        return query;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
