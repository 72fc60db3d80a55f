/*
 * Sends several ConnectionStatus values for one device in a single event. The list is kept exactly
 * as handed in, with no copy and no null check, so an empty list passes through as empty.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.util.List;

public class ConnectionStatusMultipleEvent {
    private final String deviceId;
    private final List<ConnectionStatus> statuses;

    public ConnectionStatusMultipleEvent(String deviceId, List<ConnectionStatus> statuses) {
        this.deviceId = deviceId;
        this.statuses = statuses;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<ConnectionStatus> getStatuses() {
        return statuses;
    }


}
