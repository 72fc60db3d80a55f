package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;

/**
 * The agent registers its device with the manager, after pre-registration gave it the key.
 */
public class RegisterMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private DeviceDetails details;

    /**
     * Needed for JSON reading.
     */
    private RegisterMessage() {
    }

    /**
     * Sent encrypted with the key that pre-registration gave the agent. The details are stored as
     * given, with no null check.
     */
    public RegisterMessage(String deviceId, DeviceDetails details) {
        super(deviceId, AgentMessageType.REGISTER);
        this.details = details;
    }

    public DeviceDetails getDetails() {
        return details;
    }
}
