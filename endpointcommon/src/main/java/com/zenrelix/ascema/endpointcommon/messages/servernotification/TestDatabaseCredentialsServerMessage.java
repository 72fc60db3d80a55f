/*
 * A TEST_DATABASE_CREDENTIALS server notification carrying one set of database credentials for the
 * endpoint to test. The private no-argument constructor leaves the credentials null until JSON
 * reading fills them in.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;

/**
 * Test JDBC credentials from the endpoint.
 */
public class TestDatabaseCredentialsServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private DatabaseCredentials credentials;

    /**
     * Needed for JSON reading.
     */
    private TestDatabaseCredentialsServerMessage() {
    }

    public TestDatabaseCredentialsServerMessage(DatabaseCredentials credentials) {
        super(NotificationType.TEST_DATABASE_CREDENTIALS);
        this.credentials = credentials;
    }

    public DatabaseCredentials getCredentials() {
        return credentials;
    }
}
