/*
 * Reports one ConnectionStatus for one device id, both fixed at construction. The list form is
 * ConnectionStatusMultipleEvent.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

public class ConnectionStatusEvent {
    private final String deviceId;
    private final ConnectionStatus status;

    public ConnectionStatusEvent(String deviceId, ConnectionStatus status) {
        this.deviceId = deviceId;
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ConnectionStatus getStatus() {
        return status;
    }
}
