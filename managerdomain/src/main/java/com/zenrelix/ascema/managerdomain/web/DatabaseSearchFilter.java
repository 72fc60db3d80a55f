/*
 * A serializable pair of saved database credentials and the DBQuery to run with them. It can be
 * filled through the two-argument constructor or through the setters.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.io.Serializable;

public class DatabaseSearchFilter implements Serializable {
private static final long	serialVersionUID	= 1L;

    private WebSavedDatabaseCredentials dbCredentials;
    private DBQuery                     query;

    /**
     * Leaves both the credentials and the query null until the setters are called.
     */
    public DatabaseSearchFilter() {

    }

    public DatabaseSearchFilter(WebSavedDatabaseCredentials dbc, DBQuery q) {
        dbCredentials = dbc;
        query = q;
    }

    public WebSavedDatabaseCredentials getDbCredentials() {
        return dbCredentials;
    }

    public void setDbCredentials(WebSavedDatabaseCredentials dbCredentials) {
        this.dbCredentials = dbCredentials;
    }

    public DBQuery getQuery() {
        return query;
    }

    public void setQuery(DBQuery query) {
        this.query = query;
    }


}
