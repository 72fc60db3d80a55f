package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts server notifications into JMS messages and takes them out again.
 * <p>
 * A notification message has the property "mtkey" = "mtsn" and the property "TYPE" = the
 * notification type's name. A MapMessage holds the notification's JSON in its entry "1"; a
 * BytesMessage, whose body is the payload (such as a classification model), holds it in its
 * string property "1" instead. A notification to an agent is signed with the manager's private
 * key for that device (SHA256withRSA, Base64 in entry or property "2"), and the agent accepts it
 * only if the signature checks against the public key it was given. For a BytesMessage the
 * signature covers the body too. Notifications between managers are not signed.
 */
public final class ServerNotificationJMSFac {

    private static final Logger LOG = Logger.getLogger(ServerNotificationJMSFac.class.getName());

    private static final String KEY = "mtkey";
    private static final String NOTIFICATION = "mtsn";
    private static final String TYPE = "TYPE";
    private static final String JSON = "1";
    private static final String SIGNATURE = "2";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Fields are read and written directly, whatever their visibility, so the message classes need
     * no setters. Unknown properties are skipped, so a reader whose class lacks a newer field
     * still accepts the notification.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ServerNotificationJMSFac() {
    }

    /**
     * Unsigned, for a notification passed from one manager to another.
     */
    public static void toJMSMessage(ServerNotificationBase n, MapMessage out) throws JMSException {
        out.setStringProperty(KEY, NOTIFICATION);
        // A notification made by the no-argument constructor and never filled has a null type, and
        // this line then throws NullPointerException.
        out.setStringProperty(TYPE, n.getType().name());
        out.setString(JSON, toJson(n));
    }

    /**
     * @param key the manager's private key for the device the notification goes to
     */
    public static void toJMSMessageWithSignature(ServerNotificationBase n, MapMessage out, PrivateKey key)
            throws JMSException {
        // The exact string stored in the message is the one signed. The receiver checks that
        // stored string, so the JSON must not be rebuilt between signing and storing.
        String json = toJson(n);
        out.setStringProperty(KEY, NOTIFICATION);
        out.setStringProperty(TYPE, n.getType().name());
        out.setString(JSON, json);
        out.setString(SIGNATURE, sign(json, new byte[0], key));
    }

    /**
     * The body must already be written to the message; it is signed with the notification and
     * the message is left ready to read from the start.
     *
     * @param key the manager's private key for the device the notification goes to
     */
    public static void toJMSMessageWithSignatureBytes(ServerNotificationBase n, BytesMessage out, PrivateKey key)
            throws JMSException {
        String json = toJson(n);
        // The body must be complete by this point: whatever it holds now is what gets signed, and
        // readBody leaves it read-only.
        byte[] body = readBody(out);
        out.setStringProperty(KEY, NOTIFICATION);
        out.setStringProperty(TYPE, n.getType().name());
        out.setStringProperty(JSON, json);
        out.setStringProperty(SIGNATURE, sign(json, body, key));
    }

    /**
     * @param key the manager's public key this agent was given
     * @return the notification, or empty if it is unsigned, the signature does not check or the
     *     JSON is not a notification
     */
    public static Optional<ServerNotificationBase> fromJMSMessageValidate(MapMessage m, PublicKey key)
            throws JMSException {
        // Map messages carry no signed body, so both sides feed an empty array in its place and
        // the signed bytes match.
        return validate(m.getString(JSON), new byte[0], m.getString(SIGNATURE), key);
    }

    /**
     * The body is read for checking and then rewound, so the caller can read it from the start.
     *
     * @param key the manager's public key this agent was given
     * @return the notification, or empty if it is unsigned, the signature does not check or the
     *     JSON is not a notification
     */
    public static Optional<ServerNotificationBase> fromJMSMessageValidate(BytesMessage m, PublicKey key)
            throws JMSException {
        return validate(m.getStringProperty(JSON), readBody(m), m.getStringProperty(SIGNATURE), key);
    }

    /**
     * @return the notification's JSON from a map or bytes notification message, or null if it has
     *     none
     */
    public static String getJsonFromMessage(Message m) throws JMSException {
        if (m instanceof MapMessage mm) {
            return mm.getString(JSON);
        }
        // Every other message type is read from the string property, which is where a bytes
        // notification stores its JSON.
        return m.getStringProperty(JSON);
    }

    /**
     * Reads JSON without checking any signature, for notifications between managers.
     *
     * @return the notification, or empty if the JSON is not one
     */
    public static Optional<ServerNotificationBase> fromJMSMessage(String json) {
        try {
            return Optional.of(MAPPER.readValue(json, ServerNotificationBase.class));
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Failed to deserialise notification: {0}", ex.getMessage());
            return Optional.empty();
        }
    }

    private static String toJson(ServerNotificationBase n) throws JMSException {
        try {
            // Written for the base type so the "@class" property is always included. The reader
            // asks for the base type too and picks the subclass from that property.
            return MAPPER.writerFor(ServerNotificationBase.class).writeValueAsString(n);
        } catch (JsonProcessingException ex) {
            throw jmsException("Failed to serialise notification " + n.getType(), ex);
        }
    }

    private static Optional<ServerNotificationBase> validate(String json, byte[] body, String signature,
            PublicKey key) {
        // A missing key rejects the message; it never skips the check.
        if (json == null || signature == null || key == null) {
            LOG.warning("Notification without JSON, signature or key to check it");
            return Optional.empty();
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            update(verifier, json, body);
            // A malformed Base64 signature throws IllegalArgumentException, which is caught below
            // and treated as a rejection.
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                LOG.warning("Notification signature does not match");
                return Optional.empty();
            }
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Cannot check notification signature: {0}", ex.getMessage());
            return Optional.empty();
        }
        // The JSON is parsed only after the signature checks, so unverified content never reaches
        // the mapper.
        return fromJMSMessage(json);
    }

    private static String sign(String json, byte[] body, PrivateKey key) throws JMSException {
        try {
            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(key);
            update(signer, json, body);
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException ex) {
            throw jmsException("Failed to sign notification", ex);
        }
    }

    /**
     * The JSON's length goes first, so no bytes can be moved between the JSON and the body
     * without breaking the signature.
     */
    private static void update(Signature sig, String json, byte[] body) throws GeneralSecurityException {
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // The length is prefixed as four big-endian bytes. For example, JSON of 300 UTF-8 bytes
        // gives the prefix 00 00 01 2C.
        sig.update(ByteBuffer.allocate(Integer.BYTES).putInt(jsonBytes.length).array());
        sig.update(jsonBytes);
        sig.update(body);
    }

    /**
     * Reads the whole body and rewinds it; a message still being written becomes read-only, as it
     * would be when sent.
     */
    private static byte[] readBody(BytesMessage m) throws JMSException {
        // This rewinds first, so a body that was partly read is still taken whole.
        m.reset();
        // The whole body is held in memory, and its length must fit in an int.
        byte[] body = new byte[(int) m.getBodyLength()];
        m.readBytes(body);
        // This rewinds again so the caller reads the body from the start.
        m.reset();
        return body;
    }

    private static JMSException jmsException(String reason, Exception cause) {
        JMSException ex = new JMSException(reason);
        // Both the linked exception and the standard cause are set, so handlers using either one
        // find the original error.
        ex.setLinkedException(cause);
        ex.initCause(cause);
        return ex;
    }
}
