package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The agent asks for the email address set for its device; the reply carries it.
 */
public class GetEmailMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    private GetEmailMessage() {
    }

    /**
     * No payload beyond the device id, which is all the request needs to name the device.
     */
    public GetEmailMessage(String deviceId) {
        super(deviceId, AgentMessageType.GET_EMAIL);
    }
}
