/*
 * Holds the result of a path check for one device: whether it passed, a reason text and the path.
 * These are set once and read through getters.
 */
package com.zenrelix.ascema.managerevents;

public class AtlassianPathStatusEvent {
    private final String deviceId;
    private final boolean ok;
    private final String reason;
    private final String path;

    /**
     * Argument order matches field order: device id, flag, reason, path.
     */
    public AtlassianPathStatusEvent(String deviceId, boolean ok, String reason, String path) {
        this.deviceId = deviceId;
        this.ok = ok;
        this.reason = reason;
        this.path = path;
    }

    public boolean isOk() {
        return ok;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getReason() {
        return reason;
    }

    public String getPath() {
        return path;
    }


}
