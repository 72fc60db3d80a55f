package com.zenrelix.ascema.managerevents;

/**
 * The email address of a device's user changed, reported by its agent, a secondary manager or
 * set from the UI.
 */
public class EmailChangeEvent {
    /**
     * Both fields are final, so a later change needs a new event. The email is kept as given, with
     * no format check.
     */
    private final String deviceId;
    private final String email;

    public EmailChangeEvent(String deviceId, String email) {
        this.deviceId = deviceId;
        this.email = email;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }
}
