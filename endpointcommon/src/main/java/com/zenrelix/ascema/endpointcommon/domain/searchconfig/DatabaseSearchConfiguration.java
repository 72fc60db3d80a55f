package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;

/**
 * What a database search runs: a saved query against the database of a saved set of
 * credentials, and the common filter its rows are searched with.
 */
public class DatabaseSearchConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name the credentials are saved under on the manager.
     */
    private final String credentialsDisplayName;
    /**
     * The credentials themselves as DatabaseCredentials JSON, so an agent can connect without the
     * manager's store, and so the search still runs if the saved credentials are gone.
     */
    private final String dbCredentials;
    /**
     * Two queries are equal when they have the same text and display name.
     */
    private final DBQuery query;
    /**
     * May be null.
     */
    private final SearchFilterCommon commonFilter;

    /**
     * Every field is final and set only here; none is checked for null.
     */
    public DatabaseSearchConfiguration(String credentialsDisplayName, String dbCredentials, DBQuery query,
            SearchFilterCommon commonFilter) {
        this.credentialsDisplayName = credentialsDisplayName;
        this.dbCredentials = dbCredentials;
        this.query = query;
        this.commonFilter = commonFilter;
    }

    public String getCredentialsDisplayName() {
        return credentialsDisplayName;
    }

    public String getDbCredentials() {
        return dbCredentials;
    }

    public DBQuery getQuery() {
        return query;
    }

    /**
     * Returns null when no filter was given. Unlike the dates of SearchFilterCommon, it is not
     * wrapped in an Optional.
     */
    public SearchFilterCommon getCommonFilter() {
        return commonFilter;
    }
}
