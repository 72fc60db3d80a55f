package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * Only test credentials to a cloud service from the agent, without keeping them. It carries them
 * as {@link SetCloudCredentialsServerMessage} does, so a receiver may read either as that class.
 */
public class TestCloudCredentialsServerMessage extends SetCloudCredentialsServerMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    private TestCloudCredentialsServerMessage() {
    }

    public TestCloudCredentialsServerMessage(CloudCredentials credentials) {
        // This reuses the parent's payload under its own type. Receivers therefore tell a test
        // from a set by getType(), not by instanceof.
        super(NotificationType.TEST_CLOUD_CREDENTIALS, credentials);
    }
}
