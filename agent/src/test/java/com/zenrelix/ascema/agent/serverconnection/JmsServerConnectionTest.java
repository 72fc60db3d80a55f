/*
 * Starts an in-process ActiveMQ broker with an SSL connector on the port that TestWorkingFolder
 * wrote into the settings. A manager-side connection listens on AscemaServerInQueue and passes
 * each agent message to answer, which replies to the message's reply-to destination. The tests
 * then create JmsServerConnection objects, which connect through the same SettingsFile, and check
 * the order of message types that the listener recorded in RECEIVED. The broker, the listener and
 * RECEIVED are shared by both tests and live from startBroker to stopBroker; the refuse flag
 * switches the listener between accepting and refusing registration.
 */
package com.zenrelix.ascema.agent.serverconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.agent.TestWorkingFolder;
import com.zenrelix.ascema.agent.serverconnection.messaging.JmsEndpointClient;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageType;
import com.zenrelix.ascema.endpointcommon.messages.MessageResponseSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.SslBrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent's side of registration, against an SSL broker set up as the manager's is (same
 * queues, replies matched by correlation id) with a stand-in manager: the agent connects over
 * SSL, fetches the manager's key (PRE_REGISTER), registers encrypted with it, pings, and says
 * goodbye when stopped; a device the manager refuses keeps trying until it is allowed.
 */
class JmsServerConnectionTest {

    private static SslBrokerService broker;
    private static Connection managerCon;
    /**
     * One key pair for the whole class: its public half is what the agent receives for
     * PRE_REGISTER, and its private half decrypts every message the agent sends after that.
     */
    private static final KeyPair MANAGER_KEYS;
    /**
     * Message types in order of arrival, appended on the broker's delivery thread and read on the
     * test thread, so the list has to be thread-safe.
     */
    private static final List<AgentMessageType> RECEIVED = new CopyOnWriteArrayList<>();
    /**
     * While set, the stand-in manager refuses registrations, as the manager does for a device
     * that waits to be allowed.
     */
    private static volatile boolean refuse = false;

    static {
        try {
            MANAGER_KEYS = MessageEncryptor.generateKeyPair();
        } catch (Exception ex) {
            // Any failure while generating the keys aborts class initialisation, so no test runs
            // without them.
            throw new ExceptionInInitializerError(ex);
        }
    }

    @BeforeAll
    static void startBroker() throws Exception {
        TestWorkingFolder.ensure();
        // setServerUrl points the agent at this broker; the port comes from the settings file
        // written by TestWorkingFolder, so the broker and the agent agree on it.
        SettingsFile settings = SettingsFile.getInstance();
        settings.setServerUrl("localhost");
        String url = "ssl://localhost:" + settings.getMessageServerPort();

        broker = new SslBrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setBrokerName("agenttest");
        // The broker presents the server key and trust managers from JMSCerts; the manager-side
        // connection below uses the client ones.
        broker.addSslConnector(url, JMSCerts.getServerKeyManager(), JMSCerts.getServerTrustManager(), new SecureRandom());
        broker.start();
        broker.waitUntilStarted();

        // verifyHostName=false makes the manager-side client skip checking the certificate's host
        // name against localhost.
        ActiveMQSslConnectionFactory f = new ActiveMQSslConnectionFactory(url + "?verifyHostName=false");
        f.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());
        managerCon = f.createConnection();
        managerCon.start();
        Session session = managerCon.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A producer with no fixed destination, so each reply can be sent to the JMSReplyTo of the
        // message it answers.
        MessageProducer replies = session.createProducer(null);
        // Every agent message arrives on this queue and is handed to answer on the session's
        // delivery thread, the only thread that uses this session and producer.
        session.createConsumer(session.createQueue("AscemaServerInQueue")).setMessageListener(m -> answer(session, replies, m));
        EventBus.start();
    }

    /**
     * Answers as the manager does: its public key to PRE_REGISTER, a session id to REGISTER,
     * true to PING; BYE has no answer.
     */
    private static void answer(Session session, MessageProducer replies, Message m) {
        try {
            // The cast assumes every agent message is a TextMessage; anything else throws and ends
            // in the IllegalStateException below.
            TextMessage tm = (TextMessage) m;
            ServerReplyMessage reply;
            // PRE_REGISTER is recognised from a string property, not from the body, because the
            // agent holds no manager key yet; every later message is decrypted with the private
            // key.
            if (AgentMessageType.PRE_REGISTER.name().equals(tm.getStringProperty("ascema-tmt"))) {
                RECEIVED.add(AgentMessageType.PRE_REGISTER);
                reply = new ServerReplyMessage(MessageEncryptor.publicKeyToString(MANAGER_KEYS.getPublic()));
            } else {
                // orElseThrow makes a message that cannot be decrypted fail in the listener
                // instead of being counted in RECEIVED.
                Optional<AgentMessageBase> base = MessageSerialiser.fromJson(tm.getText(), MANAGER_KEYS.getPrivate());
                RECEIVED.add(base.orElseThrow().getType());
                switch (base.get().getType()) {
                    // waitsUntilAllowed relies on the agent registering again after getting the
                    // refusal value instead of a session id.
                    case REGISTER -> reply = new ServerReplyMessage(refuse ? "" : "session");
                    case PING -> reply = new ServerReplyMessage(true);
                    // BYE and any other type are recorded but get no reply.
                    default -> {
                        return;
                    }
                }
            }
            TextMessage out = session.createTextMessage(MessageResponseSerialiser.toJson(reply));
            // Copied from the request so that the agent can match this reply to the request it is
            // waiting on.
            out.setJMSCorrelationID(m.getJMSCorrelationID());
            out.setStringProperty("mtkey", "mtrp");
            replies.send(m.getJMSReplyTo(), out);
        } catch (Exception ex) {
            // The listener callback cannot throw checked exceptions, so any failure is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // Closed first, so the manager-side consumer detaches while the broker is still running.
        managerCon.close();
        broker.stop();
    }

    @Test
    void registersPingsAndSaysGoodbye() throws Exception {
        RECEIVED.clear();
        SettingsFile settings = SettingsFile.getInstance();
        // Clears the stored manager key, which the assertion below expects to be filled in by
        // registration.
        settings.setPKey("");
        JmsServerConnection con = new JmsServerConnection();
        // waitReady completes with true once registration has succeeded; a timeout after 90
        // seconds fails the test.
        assertTrue(con.waitReady().get(90, TimeUnit.SECONDS));
        assertTrue(con.getState().isConnectedOK());
        // Only the first two messages are compared; anything received after them, such as pings,
        // is ignored.
        assertEquals(List.of(AgentMessageType.PRE_REGISTER, AgentMessageType.REGISTER), RECEIVED.subList(0, 2));
        // the manager's key is kept for the next start
        assertEquals(MessageEncryptor.publicKeyToString(MANAGER_KEYS.getPublic()), settings.getPKey());

        con.stop();
        // Polls, because BYE reaches the listener on the broker's thread and may arrive after stop
        // has returned.
        waitFor(AgentMessageType.BYE);

        // A second client, given the manager's key directly, connects without PRE_REGISTER and
        // must get true back for PING, as answer replies.
        JmsEndpointClient client = new JmsEndpointClient("localhost", settings.getUUID());
        client.setPublicKey(MANAGER_KEYS.getPublic());
        assertTrue(client.connect());
        assertTrue(client.ping(settings.getUUID()));
        client.stop();
    }

    @Test
    void waitsUntilAllowed() throws Exception {
        // Set before the connection is created, so its registrations are refused from the start.
        refuse = true;
        JmsServerConnection con = new JmsServerConnection();
        try {
            Future<Boolean> ready = con.waitReady();
            waitFor(AgentMessageType.REGISTER);
            // While registrations are refused, the future stays incomplete for the whole three
            // seconds.
            assertThrows(TimeoutException.class, () -> ready.get(3, TimeUnit.SECONDS));
            assertFalse(con.getState().isConnectedOK());

            // Clearing the flag lets the next REGISTER get a session id, and the same future must
            // then complete with true without creating a new connection.
            refuse = false;
            assertTrue(ready.get(90, TimeUnit.SECONDS));
            assertTrue(con.getState().isConnectedOK());
        } finally {
            // Reset again in finally so that a failed assertion does not leave the listener
            // refusing for the other test.
            refuse = false;
            con.stop();
        }
    }

    private static void waitFor(AgentMessageType type) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about ten seconds in all, then asserts with the received
        // list as the failure message.
        for (int i = 0; i < 100 && !RECEIVED.contains(type); i++) {
            Thread.sleep(100);
        }
        assertTrue(RECEIVED.contains(type), RECEIVED.toString());
    }
}
