/*
 * Carries only the id of the device whose results state changed.
 */
package com.zenrelix.ascema.managerevents;

public class ResultsStateChangeEvent {
    private final String deviceId;

    public ResultsStateChangeEvent(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
