package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The email address of the device's user was changed on the agent.
 */
public class UpdateEmailMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String email;

    /**
     * Needed for JSON reading.
     */
    private UpdateEmailMessage() {
    }

    /**
     * email comes before deviceId, the opposite of most messages here; both are stored as given.
     */
    public UpdateEmailMessage(String email, String deviceId) {
        super(deviceId, AgentMessageType.UPDATE_EMAIL);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
