/*
 * Tells listeners what happened to a device's session, as one of six Reason values paired with the
 * device id.
 */
package com.zenrelix.ascema.managerevents;

public class SessionChangeEvent {
    private final String deviceId;
    private final Reason reason;

    public enum Reason {
        REMOVED, ADDED, UPDATED, ALLOW, DENY, NOT_CONNECTED
    }

    public SessionChangeEvent(String deviceId, Reason reason) {
        this.deviceId = deviceId;
        this.reason = reason;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Reason getReason() {
        return reason;
    }

}
