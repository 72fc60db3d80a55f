/*
 * Carries a device id and a long timestamp for a classification model request. The timestamp's
 * unit and origin are left to the caller.
 */
package com.zenrelix.ascema.managerevents;

public class RequestClassificationModelEvent {
    private final long timestamp;
    private final String deviceId;

    public RequestClassificationModelEvent(long timestamp, String deviceId) {
        this.timestamp = timestamp;
        this.deviceId = deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
