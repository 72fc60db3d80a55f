package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns agent messages into the text that travels over JMS and back. The plain form is JSON with
 * an "@class" naming the message; between a secondary and its primary manager it goes as is. From
 * an agent to a manager it is encrypted with {@link MessageEncryptor} to the manager's public key
 * for that device, and the manager opens it with the private key.
 */
public final class MessageSerialiser {

    private static final Logger LOG = Logger.getLogger(MessageSerialiser.class.getName());

    /**
     * Reads and writes every field, so a message needs no setters; getters without a field are
     * written too and ignored on reading.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private MessageSerialiser() {
    }

    /**
     * @return the message as JSON, or an empty string if it cannot be written
     */
    public static String toJson(AgentMessageBase base) {
        try {
            // The message is written and read as AgentMessageBase, so the "@class" name in the
            // text is what selects the message class on reading.
            return MAPPER.writerFor(AgentMessageBase.class).writeValueAsString(base);
        } catch (JsonProcessingException ex) {
            LOG.log(Level.SEVERE, "Failed to serialise message " + base.getType(), ex);
            return "";
        }
    }

    /**
     * @param key the manager's public key for the sending device
     * @return the message as JSON, encrypted to the key
     * @throws KeyException if the key is missing or unusable
     */
    public static String toJson(AgentMessageBase base, PublicKey key) throws KeyException {
        // Encryption wraps the plain JSON, so the receiver must decrypt first and then parse, as
        // the private-key fromJson does.
        return MessageEncryptor.encrypt(toJson(base), key);
    }

    /**
     * @return the message, or empty if the text is not an agent message
     */
    public static Optional<AgentMessageBase> fromJson(String json) {
        try {
            // Null text, malformed JSON and an unknown "@class" all end as an empty result and a
            // warning, never an exception.
            return Optional.of(MAPPER.readValue(json, AgentMessageBase.class));
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Failed to deserialise message: {0}", ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * @param key the manager's private key for the sending device
     * @return the message, or empty if the decrypted text is not an agent message
     * @throws KeyException if the text does not decrypt with the key
     */
    public static Optional<AgentMessageBase> fromJson(String text, PrivateKey key) throws KeyException {
        // Text that does not decrypt throws KeyException, while text that decrypts but does not
        // parse gives an empty result. Callers must handle both.
        return fromJson(MessageEncryptor.decrypt(text, key));
    }
}
