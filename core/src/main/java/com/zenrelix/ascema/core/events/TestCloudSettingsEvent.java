package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * The manager asks to test credentials for a platform; empty credentials mean the stored ones.
 */
public class TestCloudSettingsEvent {

    private final CloudCredentials credentials;

    public TestCloudSettingsEvent(CloudCredentials credentials) {
        this.credentials = credentials;
    }

    public CloudCredentials getCredentials() {
        // Empty credentials stand for the ones already stored, not for a blank login.
        return credentials;
    }
}
