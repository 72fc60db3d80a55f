package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

/**
 * Run a query from the endpoint with JDBC credentials and send back at most the given number of
 * rows.
 */
public class TestDatabaseQueryServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private DatabaseCredentials credentials;
    private DBQuery query;
    /**
     * The upper bound on the rows sent back. The constructor takes any int, including zero or
     * negative values.
     */
    private int rows;

    /**
     * Needed for JSON reading.
     */
    private TestDatabaseQueryServerMessage() {
    }

    public TestDatabaseQueryServerMessage(DatabaseCredentials credentials, DBQuery query, int rows) {
        super(NotificationType.TEST_DATABASE_QUERY);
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
