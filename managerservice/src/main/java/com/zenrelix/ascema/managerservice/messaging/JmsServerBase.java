/*
 * Hosts an embedded ActiveMQ broker on an SSL NIO port, together with an in-process client
 * connection, and gives subclasses what they need to receive agent traffic and send replies. The
 * protected start(name, port, persist) builds the broker, connection, sessions, the two inbound
 * queues and the reply producers, then calls the subclass's setupConsumers. stop tears the same
 * pieces down. Outbound sends are queued onto single-thread executors, one for ping replies and
 * one for everything else. processMessageCommon turns incoming agent messages into MessageBus
 * events.
 */
package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.messages.AgentDiagnosticDataMessage;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudUsersAndGroupsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectAppTestResultsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DatabaseTestQueryResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DeviceCapabilitesMessage;
import com.zenrelix.ascema.endpointcommon.messages.MultipleConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.RequestClassificationModelMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerevents.AgentDiagnosticDataEvent;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;
import com.zenrelix.ascema.managerevents.AlfrescoPathStatusEvent;
import com.zenrelix.ascema.managerevents.AtlassianPathStatusEvent;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerevents.ConnectAppTestResultsEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusMultipleEvent;
import com.zenrelix.ascema.managerevents.DBTestResultsEvent;
import com.zenrelix.ascema.managerevents.DatabaseDriversUpdateEvent;
import com.zenrelix.ascema.managerevents.DeviceLogAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.ProgressEvent;
import com.zenrelix.ascema.managerevents.RequestClassificationModelEvent;
import com.zenrelix.ascema.managerevents.SyncFoldersEvent;
import com.zenrelix.ascema.managerevents.audit.ServerErrorAuditEvent;
import com.zenrelix.ascema.managerservice.messaging.serverserver.BaseServerServerMessage;
import com.zenrelix.ascema.managerservice.messaging.serverserver.CloudItemsBusHelper;
import com.zenrelix.ascema.managerservice.messaging.serverserver.ServerServerMessageJMSFac;
import com.zenrelix.ascema.managerservice.persist.keys.KeyPairStore;

import jakarta.jms.BytesMessage;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.pool.PooledConnection;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Subclasses supply onMessage, setupConsumers and the no-arg start; the connection's exception
 * listener calls that no-arg start to restart the server.
 */
public abstract class JmsServerBase implements MessageListener {

    private static final Logger LOG = Logger.getLogger(JmsServerBase.class.getName());

    /**
     * A single pooled connection shared by all sessions; its client ID is what the broker's
     * authorization policy compares senders against for the two server queues.
     */
    private PooledConnection connection;

    protected BrokerService broker;

    /**
     * The listening URL built in start; the embedded client reuses it with one extra query option.
     */
    private String messageBrokerUrl;

    /**
     * Used to create both inbound queues and, on the reply thread, the outgoing map and bytes
     * messages.
     */
    private Session serverInSession;
    private Session replySession;
    /**
     * An unidentified producer with no fixed destination; it is used only inside tasks on
     * replyService, so only that one thread touches it.
     */
    private MessageProducer replyProducer;
    /**
     * Empty until start fails; it then holds that exception's message.
     */
    private String lastMessage = "";
    /**
     * Set true only after every step of start succeeds, and cleared first in stop so the exception
     * listener will not restart a server that is shutting down.
     */
    private boolean isRunning = false;
    //thread for doing all reply sending
    private ThreadPoolExecutor replyService;
    /**
     * Created in start and protected so that subclass consumers can attach to them.
     */
    protected Queue adminQueue;
    protected Queue largeQueue;
    /**
     * Ping replies get their own session, producer and thread, so they are not delayed behind a
     * backlog of ordinary sends.
     */
    private Session pingReplySession;
    private MessageProducer pingReplyProducer;
    private ThreadPoolExecutor pingReplyService;
    /**
     * Source of per-device signing keys; it must be set before any signed send task runs.
     */
    private KeyPairStore kpStore;

    public abstract void start();

    public abstract void onMessage(Message inputMessage);

    public abstract void setupConsumers();

    public boolean isRunning() {
        return isRunning;
    }

    public void setKpStore(KeyPairStore kpStore) {
        this.kpStore = kpStore;
    }

    /**
     * Builds the messaging stack in a fixed order: executors, SSL context, broker and its
     * connector, policies, broker start, then client connection, sessions, queues and producers,
     * and finally setupConsumers. Any exception is logged and stored in lastMessage, and isRunning
     * stays false. The method is synchronized with stop, so a restart from the exception listener
     * cannot overlap either of them.
     */
    protected synchronized void start(String name, int port, boolean persist) {
        LOG.log(Level.INFO, "Starting jms {0}", name);

        try {
            // One core and one maximum thread with an unbounded queue, so sends are not rejected
            // while running and run one at a time in submission order.
            replyService = new ThreadPoolExecutor(1, 1, 100L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    new CustomizableThreadFactory("replyService-"));

            pingReplyService = new ThreadPoolExecutor(1, 1, 100L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    new CustomizableThreadFactory("pingReplyService-"));

            messageBrokerUrl = "nio+ssl://0.0.0.0:" + port
                    + "?daemon=true";

            //****************************************************************
            //Create a jms ssl server
            //****************************************************************
            TrustManager[] trustmanagers = JMSCerts.getServerTrustManager();
            KeyManager[] keymanagers = JMSCerts.getServerKeyManager();

            SecureRandom sr = new SecureRandom();

            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(keymanagers, trustmanagers, sr);
            // This replaces the JVM-wide default SSL context, so any other code in the process
            // that uses the default picks up these server key and trust managers.
            SSLContext.setDefault(ctx);

            // The same key managers, trust managers and random source serve the broker connector,
            // the default context and the embedded client.
            broker = new SslBrokerService();
            ((SslBrokerService) broker).addSslConnector(messageBrokerUrl, keymanagers, trustmanagers, sr);

            //****************************************************************
            // jms client (embedded within this manager service)
            //****************************************************************
            ActiveMQSslConnectionFactory connectionFactoryInner
                    = new ActiveMQSslConnectionFactory(messageBrokerUrl + "&verifyHostName=false");

            // With persistence the broker stores messages under the working folder's message-queue
            // directory; without it nothing goes to disk. The reply producer's delivery mode is
            // chosen from the same flag further down.
            if (persist) {
                broker.setDataDirectory(WorkingFolder.getMessageQFolder());
            } else {
                broker.setPersistent(false);
            }

            PolicyMap policies = new PolicyMap();
            PolicyEntry policy = new PolicyEntry();
            policy.setGcInactiveDestinations(true);
            // 1000 * 60 * 2 = 120000 ms, so a destination with no activity for two minutes becomes
            // eligible for removal by the broker.
            policy.setInactiveTimeoutBeforeGC(1000 * 60 * 2); //2 minutes
            policies.setDefaultEntry(policy);
            broker.setDestinationPolicy(policies);

            // Checked for every message reaching the broker. Sends to the two server inbound
            // queues are allowed only when the sender's client ID equals the embedded
            // connection's, compared case-sensitively. Every other destination is open. The lambda
            // reads the connection field when each message arrives, after start has assigned it.
            // If reading the destination throws, the message is refused.
            broker.setMessageAuthorizationPolicy((cc, msg) -> {
                try {
                    String qname = msg.getDestination().getPhysicalName();
                    if (qname.equals("AscemaServerInQueue")
                            || qname.equals("AscemaServerLargeInQueue")) {
                        //cc.getClientId() CaSe NsEc
                        return cc.getClientId().equals(connection.getClientID());
                    }

                    return true;
                } catch (JMSException e) {
                    Logger.getLogger(JmsServerBase.class.getName()).
                            log(Level.SEVERE, null, e);
                    return false;
                }
            });

            // JMX, advisory topics and statistics are all turned off for this broker.
            broker.setUseJmx(false);
            broker.setAdvisorySupport(false);

            broker.setEnableStatistics(false);
            broker.setBrokerName(name);

            LOG.log(Level.INFO, "broker startup...");
            // waitUntilStarted blocks until startup finishes, so the client connection below is
            // not opened against a broker that is still starting.
            broker.start();
            broker.waitUntilStarted();
            LOG.log(Level.INFO, "broker started");

            connectionFactoryInner.setKeyAndTrustManagers(keymanagers, trustmanagers, sr);
            // Restricts the classes ActiveMQ will deserialize from object messages to these three
            // package prefixes.
            connectionFactoryInner.
                    setTrustedPackages(
                            new ArrayList(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
            // Because messages are not copied on send, a message must not be changed after it is
            // handed to a producer. Acknowledgements are batched, and sends do not wait for the
            // broker's receipt.
            connectionFactoryInner.setCopyMessageOnSend(false);
            connectionFactoryInner.setOptimizeAcknowledge(true);
            connectionFactoryInner.setUseAsyncSend(true);

            // Up to 32 pooled connections are allowed, though this class creates only one.
            PooledConnectionFactory connectionFactory = new PooledConnectionFactory(connectionFactoryInner);
            connectionFactory.setMaxConnections(32);

            connection = (PooledConnection) connectionFactory.createConnection();

            // On any connection error while running, the whole stack is torn down and the
            // subclass's no-arg start is called. The isRunning check keeps a failed or stopped
            // server from being restarted here.
            connection.
                    setExceptionListener((e) -> {
                        LOG.log(Level.SEVERE, "Exception in JMS {0}", e.getMessage());
                        LOG.info("Attempt restart");
                        if (isRunning) {
                            stop();
                            start();
                        }
                    });
            connection.start();

            // Three separate non-transacted, auto-acknowledge sessions: one for the inbound queues
            // and one for each reply path.
            serverInSession
                    = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            replySession
                    = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            pingReplySession
                    = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            adminQueue
                    = serverInSession.createQueue("AscemaServerInQueue");

            largeQueue
                    = serverInSession.createQueue("AscemaServerLargeInQueue");

            // A null destination makes an unidentified producer, so every send must name its
            // destination.
            replyProducer
                    = replySession.createProducer(null);

            pingReplyProducer
                    = pingReplySession.createProducer(null);

            // Only the reply producer follows the persist flag; the ping producer keeps the JMS
            // default delivery mode.
            if (persist) {
                replyProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
            } else {
                replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            }

            // Runs after the queues exist and before isRunning is set, so subclass consumers can
            // attach to adminQueue and largeQueue.
            setupConsumers();

            isRunning = true;

            LOG.log(Level.INFO, "broker running is {0}", isRunning);

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            lastMessage = ex.getMessage();
        }
    }

    /**
     * Tears down in this order: inbound session, both executors (queued sends are dropped and
     * running ones interrupted), reply sessions, connection, then broker. All steps share one try
     * block, so an error at any step is logged and the remaining steps are skipped.
     */
    protected synchronized void stop() {
        try {
            isRunning = false;

            serverInSession.close();
            replyService.shutdownNow();
            pingReplyService.shutdownNow();
            replySession.close();
            pingReplySession.close();
            connection.close();

            broker.stop();

        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    protected Session getServerInSession() {
        return serverInSession;
    }

    /**
     * Returns the same session as getServerInSession, since both inbound queues share it.
     */
    protected Session getServerLargeInSession() {
        return serverInSession;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * Converts a server-to-server message to a map message and sends it unsigned on the reply
     * thread. The boolean only reports whether the task was queued, meaning start has created the
     * reply session. Send failures are logged on that thread and never reach the caller.
     */
    protected boolean sendMessageFromAnyThread(Destination replyTo, BaseServerServerMessage ev) {
        if (null != replySession) {
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();
                    ServerServerMessageJMSFac.toJMSMessage(ev, toSend);
                    replyProducer.send(replyTo, toSend);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Unsigned notification path that adds the target deviceId as a map entry before the
     * notification's own fields.
     */
    protected boolean sendMessageFromAnyThreadMasterSlave(Destination replyTo, String deviceId, ServerNotificationBase ev) {
        if (null != replySession) {
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();

                    toSend.setString("deviceId", deviceId);
                    ServerNotificationJMSFac.toJMSMessage(ev, toSend);
                    replyProducer.send(replyTo, toSend);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Sends a binary payload as a bytes message, with deviceId as a string property, signed with
     * the device's private key from kpStore. If the store has no key pair for that device, the
     * message is logged and dropped, even though true was already returned.
     */
    protected boolean sendByteMessage(Destination replyTo, String deviceId, ServerNotificationBase ev, byte[] model) {
        if (null != replySession) {
            replyService.submit(() -> {
                try {
                    BytesMessage bm = getServerInSession().createBytesMessage();
                    bm.setStringProperty("deviceId", deviceId);
                    bm.writeBytes(model);

                    Optional<KeyPair> opt = kpStore.getKeyPairForDevice(deviceId);

                    if (!opt.isPresent()) {
                        LOG.log(Level.WARNING, "no keys to sign notification to {0}", deviceId);
                        return;
                    }

                    KeyPair kp = opt.get();
                    ServerNotificationJMSFac.toJMSMessageWithSignatureBytes(ev, bm, kp.getPrivate());
                    replyProducer.send(replyTo, bm);

                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Signed map-message variant. Like sendByteMessage, it needs a key pair for deviceId and
     * otherwise drops the notification with a warning.
     */
    protected boolean sendMessageFromAnyThread(Destination replyTo, String deviceId, ServerNotificationBase ev) {
        if (null != replySession) {
            replyService.submit(() -> {
                try {
                    MapMessage toSend = getServerInSession().createMapMessage();

                    toSend.setString("deviceId", deviceId);

                    Optional<KeyPair> opt = kpStore.getKeyPairForDevice(deviceId);

                    if (!opt.isPresent()) {
                        LOG.log(Level.WARNING, "no keys to sign notification to {0}", deviceId);
                        return;
                    }

                    KeyPair kp = opt.get();
                    ServerNotificationJMSFac.toJMSMessageWithSignature(ev, toSend, kp.getPrivate());
                    replyProducer.send(replyTo, toSend);

                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Queues a text reply carrying the request's correlation ID and the property mtkey=mtrp. The
     * returned Future completes when the task ends; since JMS errors are caught inside, it
     * completes normally even if the send failed. Returns empty if start has not created the reply
     * session.
     */
    protected Optional<Future<?>> sendReplyAsync(Destination replyTo, String correlationId, String text) {
        if (null != replySession) {
            Future<?> f = replyService.submit(() -> {
                try {
                    TextMessage message
                            = replySession.createTextMessage();
                    message.setJMSCorrelationID(correlationId);
                    message.setStringProperty("mtkey", "mtrp");
                    message.setText(text);
                    replyProducer.send(replyTo, message);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return Optional.of(f);
        }
        return Optional.empty();
    }

    /**
     * Same reply format as sendReplyAsync, but sent on the dedicated ping session, producer and
     * thread.
     */
    protected Optional<Future<?>> sendPingReplyAsync(Destination replyTo, String correlationId, String text) {
        if (null != pingReplySession) {
            Future<?> f = pingReplyService.submit(() -> {
                try {
                    TextMessage message
                            = pingReplySession.createTextMessage();
                    message.setJMSCorrelationID(correlationId);
                    message.setStringProperty("mtkey", "mtrp");
                    message.setText(text);
                    pingReplyProducer.send(replyTo, message);
                } catch (JMSException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            });
            return Optional.of(f);
        }
        return Optional.empty();
    }

    /**
     * Matches each agent-to-manager message type to its concrete class and posts the matching
     * event on the MessageBus. Each cast relies on getType agreeing with the runtime class;
     * otherwise a ClassCastException reaches the caller. Unknown types are only logged.
     */
    protected void processMessageCommon(AgentMessageBase base) {
        //for common stuff going in the agent to manager direction, like updating
        //device log, updating business email.
        switch (base.getType()) {
            case JOB_PROGRESS -> {
                UpdateJobProgressMessage msg = (UpdateJobProgressMessage) base;
                MessageBus.getBus().post(new ProgressEvent(msg.getDeviceId(), msg.getTaskInstanceId(), msg.getProgress()));
            }
            case SEND_LOG -> {
                SendLogMessage msg = (SendLogMessage) base;
                MessageBus.getBus().post(new DeviceLogAvailableEvent(msg.getDeviceId(), msg.getLog()));
            }
            case ASPECTS -> {
                AlfrescoAspectsMessage msg = (AlfrescoAspectsMessage) base;
                MessageBus.getBus().post(new AlfrescoAspectsEvent(msg.getHost(),
                        msg.getDeviceId(), msg.getAspects()));
            }
            case CONNECTION_RESPONSE -> {
                ConnectionResponseMessage msg = (ConnectionResponseMessage) base;
                MessageBus.getBus().post(new ConnectionStatusEvent(msg.getDeviceId(), msg.getStatus()));
            }
            case CONNECTION_RESPONSE_MULTIPLE -> {
                MultipleConnectionResponseMessage msg = (MultipleConnectionResponseMessage) base;
                MessageBus.getBus().post(new ConnectionStatusMultipleEvent(msg.getDeviceId(), msg.getStatuses()));
            }
            case UPDATE_DEVICE_CAPABILITES -> {
                DeviceCapabilitesMessage devCapMsg = (DeviceCapabilitesMessage) base;
                // Sync folders take precedence: a capabilities message carrying both posts only
                // SyncFoldersEvent, and one carrying neither posts nothing.
                if (devCapMsg.hasSyncFolders()) {
                    MessageBus.getBus().post(new SyncFoldersEvent(devCapMsg.getDeviceId(), devCapMsg.getSyncFolders()));
                } else if (devCapMsg.hasDbDrivers()) {
                    MessageBus.getBus().post(new DatabaseDriversUpdateEvent(devCapMsg.getDeviceId(), devCapMsg.getDbDrivers()));
                }
            }
            case UPDATE_EMAIL -> {
                UpdateEmailMessage msg = (UpdateEmailMessage) base;
                MessageBus.getBus().post(new EmailChangeEvent(msg.getDeviceId(), msg.getEmail()));
            }
            case CLOUD_USERS -> {
                CloudUsersAndGroupsMessage msg = (CloudUsersAndGroupsMessage) base;
                MessageBus.getBus().post(new CloudUsersAndGroupsEvent(
                        msg.getHostName(),
                        msg.getDeviceId(),
                        msg.getUsers(),
                        msg.getGroups(),
                        msg.getDeviceType(),
                        msg.isFirstMessage(),
                        msg.isLastMessage()));
            }
            case ALFRESCO_PATH -> {
                AlfrescoPathMessage msg = (AlfrescoPathMessage) base;
                MessageBus.getBus().post(new AlfrescoPathStatusEvent(msg.getDeviceId(),
                        msg.isOk(),
                        msg.getReason(),
                        msg.getPath()));
            }
            case ATLASSIAN_PATH -> {
                AtlassianPathMessage msg = (AtlassianPathMessage) base;
                MessageBus.getBus().post(new AtlassianPathStatusEvent(msg.getDeviceId(),
                        msg.isOk(),
                        msg.getReason(),
                        msg.getPath()));
            }
            case DATABASE_TEST_QUERY_RESULTS -> {
                DatabaseTestQueryResponseMessage msg = (DatabaseTestQueryResponseMessage) base;
                MessageBus.getBus().post(new DBTestResultsEvent(msg.getDeviceId(),
                        msg.getResults()));
            }
            // Cloud items go to a helper instead of being posted here directly.
            case CLOUD_ITEMS ->
                CloudItemsBusHelper.dealWithPlatformObjects((CloudItemsMessage) base);
            case REQUEST_CLASSIFICATION_MODEL -> {
                RequestClassificationModelMessage msg = (RequestClassificationModelMessage) base;
                MessageBus.getBus().post(new RequestClassificationModelEvent(msg.getTimestamp(), msg.getDeviceId()));
            }
            case CONNECT_APP_TEST_RESULTS -> {
                ConnectAppTestResultsMessage msg = (ConnectAppTestResultsMessage) base;
                // This event carries only the results, with no device ID.
                MessageBus.getBus().post(new ConnectAppTestResultsEvent(msg.getResults()));
            }
            case AGENT_DIAGNOSTIC_DATA -> {
                AgentDiagnosticDataMessage msg = (AgentDiagnosticDataMessage) base;
                MessageBus.getBus().post(new AgentDiagnosticDataEvent(msg.getData(), msg.getDeviceId()));
            }
            case SERVER_ERROR_AUDIT_LOG -> {
                ServerErrorAuditLogMessage msg = (ServerErrorAuditLogMessage) base;
                // The whole message is passed to the audit event rather than selected fields.
                MessageBus.getBus().post(new ServerErrorAuditEvent(msg));
            }
            default -> {
                LOG.log(Level.WARNING, "Unknown message type {0}", base.getType());
            }
        }
    }
}
