/*
 * Carries a device registration along with the credentials it held before.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;

import java.util.Optional;

public class CloudCredentialsChangeEvent {
    private final Optional<CloudCredentials> oldCredentials;
    private final DeviceRegistration deviceRegistration;

    /**
     * Registration comes first and the previous credentials second. The Optional is stored as
     * passed, so if null is given, getOldCredentials returns null rather than an empty Optional.
     */
    public CloudCredentialsChangeEvent(DeviceRegistration deviceRegistration, Optional<CloudCredentials> prev) {
        this.deviceRegistration = deviceRegistration;
        this.oldCredentials = prev;
    }

    public DeviceRegistration getDeviceRegistration() {
        return deviceRegistration;
    }

    public Optional<CloudCredentials> getOldCredentials() {
        return oldCredentials;
    }

}
