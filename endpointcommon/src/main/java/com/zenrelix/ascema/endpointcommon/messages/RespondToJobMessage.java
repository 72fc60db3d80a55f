package com.zenrelix.ascema.endpointcommon.messages;

/**
 * Heads a job result sent on the large message queue: it travels in the "TYPE" property of a
 * bytes message whose body is the serialised result.
 */
public class RespondToJobMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    private RespondToJobMessage() {
    }

    /**
     * Carries no result itself; the result is the body of the bytes message this heads.
     */
    public RespondToJobMessage(String deviceId) {
        super(deviceId, AgentMessageType.JOB_RESULTS);
    }
}
