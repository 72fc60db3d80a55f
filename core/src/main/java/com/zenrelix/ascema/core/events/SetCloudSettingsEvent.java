package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * The manager sets the credentials (and so the device type) this agent connects with.
 */
public class SetCloudSettingsEvent {

    private final CloudCredentials credentials;
    /**
     * True unless the stored credentials are for the same host.
     */
    private final boolean isNewHost;
    /**
     * The device type before the change.
     */
    private final DeviceType currentType;

    /**
     * The credentials carry the new device type. Comparing it with currentType tells a handler
     * whether the type changed.
     */
    public SetCloudSettingsEvent(CloudCredentials credentials, boolean isNewHost, DeviceType currentType) {
        this.credentials = credentials;
        this.isNewHost = isNewHost;
        this.currentType = currentType;
    }

    public CloudCredentials getCredentials() {
        return credentials;
    }

    public boolean isIsNewHost() {
        return isNewHost;
    }

    public DeviceType getCurrentType() {
        return currentType;
    }
}
