package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The agent asks for the classification model, telling the manager the timestamp of the one it
 * has.
 */
public class RequestClassificationModelMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * This is a primitive, so a JSON text without it reads as 0.
     */
    private long timestamp;

    /**
     * Needed for JSON reading.
     */
    private RequestClassificationModelMessage() {
    }

    public RequestClassificationModelMessage(String deviceId, long timestamp) {
        super(deviceId, AgentMessageType.REQUEST_CLASSIFICATION_MODEL);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
