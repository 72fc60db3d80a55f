/*
 * Tests signed manager-to-agent notifications carried in ActiveMQ messages.
 * toJMSMessageWithSignature writes the notification and a signature into a message.
 * fromJMSMessageValidate returns the notification only when the signature checks against the
 * agent's copy of the public key, and an empty Optional otherwise. Three cases are refused: a
 * changed body, a signature from another private key and an unsigned message. The unsigned form
 * stays readable through fromJMSMessage between managers. For a bytes message, swapping the
 * payload under the same signed properties is refused.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import java.security.KeyPair;
import java.security.PublicKey;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Manager to agent: the manager signs notifications with its private key for the device, the
 * agent accepts only those that check against the public key it was given.
 */
class ServerNotificationJMSFacTest {

    /**
     * Set once in preRegister and shared by all tests.
     */
    private static KeyPair managerKeys;
    private static PublicKey agentKey;

    @BeforeAll
    static void preRegister() throws Exception {
        managerKeys = MessageEncryptor.generateKeyPair();
        agentKey = MessageEncryptor.stringToPublicKey(MessageEncryptor.publicKeyToString(managerKeys.getPublic()))
                .orElseThrow();
    }

    /**
     * Signs the notification with the manager's private key into a new map message.
     */
    private static ActiveMQMapMessage signed(ServerNotificationBase n) throws Exception {
        ActiveMQMapMessage msg = new ActiveMQMapMessage();
        ServerNotificationJMSFac.toJMSMessageWithSignature(n, msg, managerKeys.getPrivate());
        return msg;
    }

    @Test
    void agentReadsSignedNotification() throws Exception {
        ActiveMQMapMessage msg = signed(new PauseJobServerMessage("instance-1", true));

        // The signer sets these properties: mtkey holds a fixed marker and TYPE holds the
        // notification type's name.
        assertEquals("mtsn", msg.getStringProperty("mtkey"));
        assertEquals("PAUSE_JOB", msg.getStringProperty("TYPE"));
        ServerNotificationBase n = ServerNotificationJMSFac.fromJMSMessageValidate(msg, agentKey).orElseThrow();
        PauseJobServerMessage pause = assertInstanceOf(PauseJobServerMessage.class, n);
        assertEquals(NotificationType.PAUSE_JOB, pause.getType());
        assertEquals("instance-1", pause.getInstanceId());
        assertTrue(pause.isForQuietTime());
    }

    @Test
    void tamperedOrForeignNotificationIsRefused() throws Exception {
        ActiveMQMapMessage msg = signed(new CancelJobServerMessage("instance-1"));
        // Map entry "1" carries the notification text with the instance id; editing it while
        // keeping the signature must make validation fail.
        msg.setString("1", msg.getString("1").replace("instance-1", "instance-2"));
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(msg, agentKey).isEmpty());

        ActiveMQMapMessage foreign = new ActiveMQMapMessage();
        // This message is correctly signed, but by a key whose public half the agent was never
        // given.
        ServerNotificationJMSFac.toJMSMessageWithSignature(new CancelJobServerMessage("instance-1"), foreign,
                MessageEncryptor.generateKeyPair().getPrivate());
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(foreign, agentKey).isEmpty());

        ActiveMQMapMessage unsigned = new ActiveMQMapMessage();
        // toJMSMessage writes the notification without a signature, which the validating reader
        // refuses.
        ServerNotificationJMSFac.toJMSMessage(new CancelJobServerMessage("instance-1"), unsigned);
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(unsigned, agentKey).isEmpty());
        // Between managers the same message is read without a signature.
        ServerNotificationBase relayed = ServerNotificationJMSFac.fromJMSMessage(
                ServerNotificationJMSFac.getJsonFromMessage(unsigned)).orElseThrow();
        assertEquals("instance-1", ((CancelJobServerMessage) relayed).getInstanceId());
    }

    @Test
    void signedBytesNotificationKeepsItsBodyAndRefusesAnotherBody() throws Exception {
        byte[] model = {1, 2, 3, 4, 5};
        ActiveMQBytesMessage msg = new ActiveMQBytesMessage();
        msg.writeBytes(model);
        // The body is written before signing; the checks below read it back in full after
        // validation.
        ServerNotificationJMSFac.toJMSMessageWithSignatureBytes(
                new ServerNotificationBase(NotificationType.NEW_CLASSIFICATION_MODEL), msg, managerKeys.getPrivate());

        ServerNotificationBase n = ServerNotificationJMSFac.fromJMSMessageValidate(msg, agentKey).orElseThrow();
        assertEquals(NotificationType.NEW_CLASSIFICATION_MODEL, n.getType());
        // Reading the whole body after validation shows that signing and checking left all five
        // model bytes in place.
        byte[] read = new byte[(int) msg.getBodyLength()];
        msg.readBytes(read);
        assertArrayEquals(model, read);

        ActiveMQBytesMessage swapped = new ActiveMQBytesMessage();
        swapped.writeBytes(new byte[]{9, 9, 9});
        // Properties "1" and "2" are copied from the signed message, so only the body differs.
        swapped.setStringProperty("1", msg.getStringProperty("1"));
        swapped.setStringProperty("2", msg.getStringProperty("2"));
        // reset makes the message read-only with the position at the start, as a received message
        // would be, so the validator can read the new body.
        swapped.reset();
        assertTrue(ServerNotificationJMSFac.fromJMSMessageValidate(swapped, agentKey).isEmpty());
    }
}
