package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the manager's replies into the JSON text of a reply message ("mtkey" = "mtrp") and back.
 * Replies are not encrypted: the first one carries the public key the agent encrypts with.
 */
public final class MessageResponseSerialiser {

    private static final Logger LOG = Logger.getLogger(MessageResponseSerialiser.class.getName());

    private MessageResponseSerialiser() {
    }

    /**
     * @return the reply as JSON, or an empty string if it cannot be written
     */
    public static String toJson(ServerReplyMessage reply) {
        try {
            // This shares the agent messages' mapper, so replies are also read and written by
            // field.
            return MessageSerialiser.MAPPER.writeValueAsString(reply);
        } catch (JsonProcessingException ex) {
            LOG.log(Level.SEVERE, "Failed to serialise reply", ex);
            // Callers get empty text, not an exception, when writing fails.
            return "";
        }
    }

    /**
     * @return the reply, or empty if the text is not one
     */
    public static Optional<ServerReplyMessage> fromJson(String json) {
        try {
            // Null text fails with IllegalArgumentException and malformed text with
            // JsonProcessingException; both give an empty result.
            return Optional.of(MessageSerialiser.MAPPER.readValue(json, ServerReplyMessage.class));
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Failed to deserialise reply: {0}", ex.getMessage());
            return Optional.empty();
        }
    }
}
