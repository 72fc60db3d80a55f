/*
 * Carries a device id and that device's log text as one string, both set once.
 */
package com.zenrelix.ascema.managerevents;

public class DeviceLogAvailableEvent {
    private final String deviceId;
    private final String log;


    public DeviceLogAvailableEvent(String deviceId, String log) {
        this.deviceId = deviceId;
        this.log = log;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public String getLog() {
        return log;
    }
}
