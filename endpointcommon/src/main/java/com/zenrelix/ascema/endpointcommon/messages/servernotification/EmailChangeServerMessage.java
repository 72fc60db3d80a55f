package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * The email address of the device's user was changed on the manager.
 */
public class EmailChangeServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String email;

    /**
     * Needed for JSON reading.
     */
    private EmailChangeServerMessage() {
    }

    /**
     * Goes from the manager to the agent; UpdateEmailMessage carries a change the other way.
     */
    public EmailChangeServerMessage(String email) {
        super(NotificationType.EMAIL_CHANGE);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
