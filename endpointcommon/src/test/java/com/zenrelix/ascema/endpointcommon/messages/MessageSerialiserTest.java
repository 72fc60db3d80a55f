/*
 * Tests MessageSerialiser's two modes. With a public key, toJson produces text that hides the
 * message body, and fromJson with the matching private key rebuilds the concrete message type.
 * Without keys the JSON travels plain. Keys are generated once for the class, and the agent's
 * public key is passed through its string form, as pre-registration would deliver it. Three cases
 * are refused with KeyException: a different private key, a changed character and text that was
 * never encrypted.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import java.security.KeyPair;
import java.security.PublicKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Agent to manager: the agent encrypts with the public key it got at pre-registration, the
 * manager reads with the private key it keeps for the device.
 */
class MessageSerialiserTest {

    /**
     * Shared by all tests and set once in preRegister.
     */
    private static KeyPair managerKeys;
    private static PublicKey agentKey;

    @BeforeAll
    static void preRegister() throws Exception {
        managerKeys = MessageEncryptor.generateKeyPair();
        // Going through publicKeyToString and stringToPublicKey checks that the encoded form
        // survives, not just the key object in memory.
        agentKey = MessageEncryptor.stringToPublicKey(MessageEncryptor.publicKeyToString(managerKeys.getPublic()))
                .orElseThrow();
    }

    /**
     * Each test builds a fresh message; the manager id is set separately because the constructor
     * does not take it.
     */
    private static AlfrescoPathMessage message() {
        AlfrescoPathMessage msg = new AlfrescoPathMessage(true, "found", "device-1", "/opt/alfresco");
        msg.setManagerUUID("manager-1");
        return msg;
    }

    @Test
    void managerReadsWhatTheAgentEncrypted() throws Exception {
        String text = MessageSerialiser.toJson(message(), agentKey);
        // The device id appears verbatim in the message, so its absence shows the body is not
        // carried as readable JSON.
        assertFalse(text.contains("device-1"), "the body must not travel in clear");

        AgentMessageBase base = MessageSerialiser.fromJson(text, managerKeys.getPrivate()).orElseThrow();

        assertEquals(AgentMessageType.ALFRESCO_PATH, base.getType());
        assertEquals("device-1", base.getDeviceId());
        assertEquals("manager-1", base.getManagerUUID());
        // assertInstanceOf both checks and casts, so the subtype's own fields can be read.
        AlfrescoPathMessage msg = assertInstanceOf(AlfrescoPathMessage.class, base);
        assertTrue(msg.isOk());
        assertEquals("found", msg.getReason());
        assertEquals("/opt/alfresco", msg.getPath());
    }

    @Test
    void anotherManagersKeyCannotRead() throws Exception {
        String text = MessageSerialiser.toJson(message(), agentKey);
        KeyPair other = MessageEncryptor.generateKeyPair();

        assertThrows(KeyException.class, () -> MessageSerialiser.fromJson(text, other.getPrivate()));
    }

    @Test
    void alteredTextIsRefused() throws Exception {
        String text = MessageSerialiser.toJson(message(), agentKey);
        // Changes the third character from the end, for example index 97 of a 100-character text.
        // It becomes 'A', or 'B' if it was already 'A', so the text always differs.
        int last = text.length() - 3;
        String altered = text.substring(0, last) + (text.charAt(last) == 'A' ? 'B' : 'A') + text.substring(last + 1);

        assertThrows(KeyException.class, () -> MessageSerialiser.fromJson(altered, managerKeys.getPrivate()));
        // Valid JSON that is not in the encrypted form also throws KeyException rather than giving
        // an empty result.
        assertThrows(KeyException.class, () -> MessageSerialiser.fromJson("{\"not\":\"encrypted\"}",
                managerKeys.getPrivate()));
    }

    @Test
    void plainJsonBetweenManagersAndRepliesRoundTrip() {
        AgentMessageBase base = MessageSerialiser.fromJson(MessageSerialiser.toJson(new PingMessage("device-2")))
                .orElseThrow();
        assertInstanceOf(PingMessage.class, base);
        assertEquals(AgentMessageType.PING, base.getType());

        ServerReplyMessage reply = MessageResponseSerialiser.fromJson(
                MessageResponseSerialiser.toJson(new ServerReplyMessage("key"))).orElseThrow();
        assertEquals("key", reply.getStringResponse());
        assertFalse(reply.isInvalidTokenResponse());
        // Unlike the keyed reader, the plain reader signals bad input with an empty Optional
        // instead of an exception.
        assertTrue(MessageSerialiser.fromJson("not json").isEmpty());
    }
}
