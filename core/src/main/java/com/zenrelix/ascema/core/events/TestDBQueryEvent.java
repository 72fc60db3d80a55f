package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

/**
 * The manager asks to run a query on a database and send back its first rows.
 */
public class TestDBQueryEvent {

    private final DatabaseCredentials credentials;
    private final DBQuery query;
    /**
     * How many rows to send back.
     */
    private final int rows;

    /**
     * rows is not checked, so zero or a negative count reaches the handler as sent.
     */
    public TestDBQueryEvent(DatabaseCredentials credentials, DBQuery query, int rows) {
        this.credentials = credentials;
        this.query = query;
        this.rows = rows;
    }

    public DatabaseCredentials getCredentials() {
        return credentials;
    }

    public DBQuery getQuery() {
        return query;
    }

    public int getRows() {
        return rows;
    }
}
