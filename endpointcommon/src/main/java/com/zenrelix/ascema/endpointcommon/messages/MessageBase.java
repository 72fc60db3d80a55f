package com.zenrelix.ascema.endpointcommon.messages;

/**
 * Base of the older agent messages that are typed with {@link MessageType}. The type is carried
 * over by name to {@link AgentMessageType}, so these messages go through the same serialiser and
 * the same handlers as every other agent message.
 */
public abstract class MessageBase extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    /**
     * Needed for JSON reading.
     */
    protected MessageBase() {
    }

    protected MessageBase(String deviceId, MessageType type) {
        // Every MessageType name needs an AgentMessageType constant of the same name, or valueOf
        // throws IllegalArgumentException when the message is built.
        super(deviceId, AgentMessageType.valueOf(type.name()));
    }
}
