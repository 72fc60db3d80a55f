package com.zenrelix.ascema.endpointcommon.messages;

/**
 * Agent heartbeat; the manager marks the device as seen and replies true.
 */
public class PingMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    private PingMessage() {
    }

    /**
     * No payload: the device id is enough for the manager to mark the device as seen.
     */
    public PingMessage(String deviceId) {
        super(deviceId, AgentMessageType.PING);
    }
}
