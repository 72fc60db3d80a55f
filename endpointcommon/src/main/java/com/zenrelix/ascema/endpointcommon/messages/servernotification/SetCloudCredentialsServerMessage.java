package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * Give the agent the credentials of the cloud service it is to search.
 */
public class SetCloudCredentialsServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    /**
     * The whole credentials go into the JSON, secrets included. The notification's toString shows
     * only its class and type.
     */
    private CloudCredentials credentials;

    /**
     * Needed for JSON reading.
     */
    protected SetCloudCredentialsServerMessage() {
    }

    public SetCloudCredentialsServerMessage(CloudCredentials credentials) {
        this(NotificationType.SET_CLOUD_CREDENTIALS, credentials);
    }

    /**
     * For notifications of another type that carry credentials the same way.
     */
    protected SetCloudCredentialsServerMessage(NotificationType type, CloudCredentials credentials) {
        // The type is passed on so a subclass keeps its own notification type while sharing this
        // payload.
        super(type);
        this.credentials = credentials;
    }

    public CloudCredentials getCredentials() {
        return credentials;
    }
}
