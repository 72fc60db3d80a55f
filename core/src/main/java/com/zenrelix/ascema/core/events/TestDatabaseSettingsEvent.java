package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;

/**
 * The manager asks to test a connection to a database.
 */
public class TestDatabaseSettingsEvent {

    private final DatabaseCredentials credentials;

    /**
     * The credentials are handed on unchecked, so null reaches the handler as null.
     */
    public TestDatabaseSettingsEvent(DatabaseCredentials credentials) {
        this.credentials = credentials;
    }

    public DatabaseCredentials getCredentials() {
        return credentials;
    }
}
