package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Where the manager's UI is, for the links the agent shows.
 */
public class ServerUIUrlServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    /**
     * This is set separately from the details' own device id, and nothing here keeps the two
     * equal.
     */
    private String deviceId;
    private ServerUIDetails details;

    /**
     * Needed for JSON reading.
     */
    private ServerUIUrlServerMessage() {
    }

    public ServerUIUrlServerMessage(String deviceId, ServerUIDetails details) {
        super(NotificationType.SERVER_UI_PORT);
        this.deviceId = deviceId;
        this.details = details;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ServerUIDetails getDetails() {
        return details;
    }
}
