package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The agent logs out.
 */
public class ByeMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    private ByeMessage() {
    }

    /**
     * Carries only the device id; the type alone tells the manager.
     */
    public ByeMessage(String deviceId) {
        super(deviceId, AgentMessageType.BYE);
    }
}
