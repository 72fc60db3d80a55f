/*
 * Reports the outcome of a path check for one device as a success flag, a reason string and the
 * path, all fixed at construction.
 */
package com.zenrelix.ascema.managerevents;

public class AlfrescoPathStatusEvent {
    private final String deviceId;
    private final boolean ok;
    private final String reason;
    private final String path;

    /**
     * Reason is kept whatever ok is, and nothing here clears it on success.
     */
    public AlfrescoPathStatusEvent(String deviceId, boolean ok, String reason, String path) {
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
