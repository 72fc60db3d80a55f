/*
 * Receives agent traffic from a local JMS broker and hands each message to the device, results and
 * job-state services, replying on the sender's reply-to destination. Admin-queue text messages
 * arrive in onMessage. Pre-registrations and ordinary messages are queued on a six-thread pool,
 * while pings are answered on the listener thread. Large-queue messages go through
 * LargeMessageHandler, which calls back into processLargeMessage. When the manager role is
 * SECONDARY, messages tagged with another manager's UUID are forwarded through slaveEnd instead of
 * being processed here. After a successful registration, a second pool waits for the reply to be
 * sent, then opens a per-device outbound queue and pushes UI details and jobs to the agent.
 */
package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageType;
import com.zenrelix.ascema.endpointcommon.messages.MessageResponseSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.RegisterMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.domain.ManagerRole;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.ServerOutToDeviceListener;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.messaging.serverserver.ISlave;
import com.zenrelix.ascema.managerservice.persist.keys.KeyPairStore;
import com.zenrelix.ascema.managerservice.servicediscovery.JMDNSServer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.security.KeyPair;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Service;

@Service
public class LocalJMSServer extends JmsServerBase implements ILargeMessageProcessor {

    /**
     * Device bookkeeping used throughout: marking devices as seen, pre-registration, registration,
     * bye, email lookup and per-device callbacks.
     */
    @Autowired
    private DeviceService serverCommon;
    @Autowired
    private ResultsReciever resultsReceiver;
    /**
     * Resolved lazily and only passed on to largeHandler when an UPDATE_JOB_STATE message is
     * dispatched.
     */
    @Autowired
    @Lazy
    JobStateUpdater jobStateUpdater;
    /**
     * Same DeviceService type as serverCommon, but used only in getMessageBase to name a device in
     * the admin warning.
     */
    @Autowired
    private DeviceService endpointService;
    /**
     * Per-device key pairs; the private key is used to deserialise admin-queue messages, and the
     * store is also given to largeHandler and the base class.
     */
    @Autowired
    private KeyPairStore kpStore;

    /**
     * Only used when the role is SECONDARY; it stays null until setSlaveEnd is called.
     */
    private ISlave slaveEnd;

    private MessageConsumer consumer;
    private MessageConsumer largeConsumer;
    private LargeMessageHandler largeHandler;
    private JMDNSServer dnsServer;

    /**
     * Role and UUID are read from this singleton on every message, so routing follows the settings
     * current at that moment.
     */
    private final SettingsFile settings = SettingsFile.getInstance();

    private final static Logger LOG = Logger.getLogger(LocalJMSServer.class.getName());

    /**
     * Fixed at six threads with an unbounded queue, so submissions queue up rather than being
     * rejected while running; stop lets queued work drain.
     */
    private ThreadPoolExecutor service;
    /**
     * Two threads for post-registration work that blocks on the reply and sleeps, kept apart so it
     * cannot occupy the message pool.
     */
    private ThreadPoolExecutor postregisterworkExe;

    @Autowired
    AuditLogService auditLog;

    /**
     * Spring runs this after injection; start logs any failure and does not rethrow it.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        start();
    }

    @PreDestroy
    public void destroy() throws Exception {
        stop();
    }

    @Override
    public void start() {
        try {
            LOG.info("start message bus");
            // Both pools and largeHandler are created before super.start, so they exist once the
            // base server is running.
            service = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new CustomizableThreadFactory("LocalJMSServer-"));

            postregisterworkExe = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new CustomizableThreadFactory("postregisterworkExe-"));

            this.largeHandler = new LargeMessageHandler(this, this.kpStore);
            super.setKpStore(this.kpStore);
            // Broker name and port come from here, with the port taken from settings.
            super.start("ascemalocal", settings.getMessageserverPort(), false);
            dnsServer = new JMDNSServer();
        } catch (Exception ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void stop() {
        // Logs how many tasks are still queued before the pool stops accepting new ones.
        LOG.log(Level.INFO, "Draining messages {0}", service.getQueue().size());
        // shutdown lets queued message tasks finish, unlike the shutdownNow below, which
        // interrupts post-register tasks waiting on replies.
        service.shutdown();
        largeHandler.stop();
        postregisterworkExe.shutdownNow();
        dnsServer.destroy();
        try {
            // Waits at most 20 seconds; if tasks remain after that, shutdown continues to
            // super.stop anyway.
            service.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("Drained OK");
        } catch (InterruptedException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The base server is stopped last, so tasks that are still draining can send their
        // replies.
        super.stop();
    }

    @Override
    public void setupConsumers() {
        try {
            this.consumer = this.getServerInSession().createConsumer(adminQueue);
            consumer.setMessageListener(this);
            largeConsumer = this.getServerInSession().createConsumer(largeQueue);
            largeConsumer.setMessageListener(largeHandler);
        } catch (JMSException e) {
            LOG.warning(e.getLocalizedMessage());
        } catch (Exception ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    //NB: ONLY for the admin queue, large queue processed by handler
    @Override
    public void onMessage(Message message) {
        try {
            // Byte messages on the admin queue are logged and dropped; other non-text types are
            // dropped silently.
            if (message instanceof BytesMessage) {
                LOG.severe("byte message on admin queue");
                return;
            }
            if (!(message instanceof TextMessage)) {
                return;
            }
            TextMessage textMessage = (jakarta.jms.TextMessage) message;

            //Client is logging in, we don't have a UUID for it yet so do registration
            String type = message.getStringProperty("ascema-tmt");
            // Pre-registration is recognised from the header alone and handled before
            // getMessageBase, so it needs no key pair for the device.
            if (type != null && type.equals(AgentMessageType.PRE_REGISTER.name())) {
                String deviceId = message.getStringProperty("ascema-did");
                // The JMS message is captured by the task, and its correlation id and reply-to are
                // read on the worker thread.
                service.submit(() -> {
                    try {
                        this.processPreRegisterMessage(deviceId, message.getJMSCorrelationID(), message.getJMSReplyTo());
                    } catch (JMSException ex) {
                        Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex.getMessage());
                    }
                });
                return;
            }

            // Empty when the device-id header is missing, no key pair is stored, or
            // deserialisation fails.
            Optional<AgentMessageBase> baseOpt = getMessageBase(textMessage);
            if (!baseOpt.isPresent()) {
                LOG.log(Level.WARNING, "Failed to deserialise message from id {0}  {1}", new Object[]{message.getStringProperty("ascema-did"), message.getStringProperty("ascema-host")});
                LOG.log(Level.WARNING, "Perhaps the agent is locked to another manager? Try setting LOCK_TO_MANAGER=false in agent.properties, once it connects you can remove the setting");
                return;
            }
            AgentMessageBase base = baseOpt.get();

            //Pings get handled synchronously
            if (base.getType().equals(AgentMessageType.PING)) {
                // false for a blocked or deleted device, which then registers again (and is refused)
                boolean ok = this.serverCommon.markAsSeen(base.getDeviceId(), true);
                // The reply carries the boolean from markAsSeen, and the send happens
                // asynchronously.
                this.sendPingReplyAsync(message.getJMSReplyTo(), message.getJMSCorrelationID(), MessageResponseSerialiser.toJson(new ServerReplyMessage(ok)));
                return;
            }

            // Non-ping messages are marked as seen with false, and the result is ignored, so
            // processing continues either way.
            this.serverCommon.markAsSeen(base.getDeviceId(), false);
            // Handing work to the six-thread pool frees the listener, but messages are no longer
            // guaranteed to be processed in arrival order, even from one device.
            service.submit(() -> {
                try {
                    this.processMessage(base, message.getJMSCorrelationID(), message.getJMSReplyTo());
                } catch (JMSException ex) {
                    Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, ex.getMessage());
                }
            });
        } catch (JMSException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    public void setSlaveEnd(ISlave slaveEnd) {
        this.slaveEnd = slaveEnd;
    }

    /**
     * Returns whatever MessageSerialiser yields when a key pair exists. Otherwise it logs and
     * returns empty, and a thrown exception also triggers an admin notification first.
     */
    private Optional<AgentMessageBase> getMessageBase(TextMessage msg) {
        // Starts as an empty string so the catch block still has a value to log and look up if
        // reading the header throws.
        String deviceId = "";
        try {
            deviceId = msg.getStringProperty("ascema-did");
            if (deviceId == null) {
                LOG.warning("No deviceId in message header?");
                return Optional.empty();
            }
            Optional<KeyPair> kpOpt = this.kpStore.getKeyPairForDevice(deviceId);
            if (kpOpt.isPresent()) {
                // Returns the deserialiser's Optional directly, so the warning at the end is
                // skipped on this path.
                return MessageSerialiser.fromJson(msg.getText(), kpOpt.get().getPrivate());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "bad message {0} from {1}", new Object[]{ex.getMessage(), deviceId});
            //Cheat a bit send a notification to UI to warn admin
            Optional<DeviceRegistration> reg = this.endpointService.getDeviceFromId(deviceId, true);
            String devName = "Unknown (" + deviceId + ")";
            if (reg.isPresent()) {
                devName = reg.get().deviceDescriptionOrCloudName() + " (" + deviceId + ")";
            }
            String err = "Agent " + devName + " sent unrecognised message, perhaps it's the wrong version, or "
                    + "locked to another manager? See manager log for more details";
            // Posted on the shared message bus as a WARNING notification for admins.
            MessageBus.getBus().post(NotificationEvent.createForAdmins(new Notification("Agent Message Failure", err, NotificationType.WARNING)));
        }
        // Reached when no key pair exists, or after an exception has been handled.
        LOG.log(Level.WARNING, "No key or wrong agent version {0}", new Object[]{deviceId});
        return Optional.empty();
    }

    @Override
    public void processLargeMessage(String messageBase, byte[] bytes) {

        Optional<AgentMessageBase> baseOpt = MessageSerialiser.fromJson(messageBase);
        if (!baseOpt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to deserialise basemessage in bytemessage {0}", messageBase);
            return;
        }
        AgentMessageBase base = (AgentMessageBase) baseOpt.get();
        // Unlike the admin path, a false result from markAsSeen drops the message before any
        // dispatch.
        if (!serverCommon.markAsSeen(base.getDeviceId(), true)) {
            LOG.log(Level.INFO, "refuse {0} from blocked or unknown device {1}", new Object[]{base.getType(), base.getDeviceId()});
            return;
        }
        //byte messages must all have managerUUID tags if slave else ignore
        switch (base.getType()) {
            case JOB_RESULTS -> { 
                // Example: a secondary with own UUID "A" receiving a result tagged "B" forwards it
                // through slaveEnd.sendResult, while a tag of null, "" or "A" is stored locally; a
                // primary always stores locally.
                boolean isSlave = settings.getManagerRole().equals(ManagerRole.SECONDARY);
                BaseResult result = BaseResult.fromByteArray(bytes);
                String recipient = result.getManagerUUID();
                if (isSlave && recipient != null && !recipient.isEmpty() && !recipient.equals(settings.getUUID())) {
                    slaveEnd.sendResult(result);
                } else {
                    resultsReceiver.addResult(result);
                }
            }
            // Any other type is logged and its bytes are discarded.
            default -> LOG.log(Level.WARNING, "Unknown byte message type {0}", base.getType());
        };
    }

    /**
     * Runs on the message pool; it applies the same manager-UUID routing as large results, then
     * dispatches by type.
     */
    private void processMessage(AgentMessageBase base, String correlationId, Destination replyTo) throws JMSException {
        //Check here if this a secondary manager, if so then either process this message or
        //forward it on
        String recipient = base.getManagerUUID();
        boolean isSlave = settings.getManagerRole().equals(ManagerRole.SECONDARY);
        // A message with no manager UUID, or an empty one, counts as addressed to this manager.
        boolean forUs = (recipient == null || recipient.isEmpty() || recipient.equals(settings.getUUID()));

        // A primary that receives a message tagged for another manager has no onward route, so it
        // drops the message.
        if (!forUs && !isSlave) {
            //Message not for us & not a secondary manager, so should get dropped
            LOG.log(Level.WARNING, "Message not for us, but not a secondary manager? Msg sent to {0}", recipient);
            return;
        }
        //Some messages are intercepted and processed by the secondary manager
        if (isSlave) {
            // Messages for another manager are forwarded unchanged and skip local handling, while
            // the secondary's own messages go through slaveEnd.processMessage and then on to the
            // switch.
            if (!forUs) {
                //message is for another recipient, just forward it
                slaveEnd.sendMessageDirect(base);
                return;
            } else {
                //if a message is for us, the secondary manager sees it first, then processing
                //continues below
                slaveEnd.processMessage(base);
            }
        }

        // REGISTER, BYE, GET_EMAIL and UPDATE_JOB_STATE are handled here; every other type falls
        // to the base class's processMessageCommon.
        switch (base.getType()) {
            case REGISTER -> {
                RegisterMessage rm = (RegisterMessage) base;
                // Returns an empty string when the device service did not register the agent.
                String ret = this.register(rm);
                // A reply is sent even on failure, in which case it carries the empty string.
                Optional<Future<?>> fut = this.sendReplyAsync(replyTo, correlationId, MessageResponseSerialiser.toJson(new ServerReplyMessage(ret)));
                // Post-registration work runs only when registration produced a non-empty value.
                if (!ret.isEmpty()) {
                    String deviceId = ((RegisterMessage) base).getDeviceId();
                    postregisterworkExe.submit(() -> {
                        try {
                            //Race condition workaround, meant to avoid sending messages before client is ready
                            //to get them, and before we know the client received the Json reply
                            fut.get().get();
                            // The outer get unwraps the Optional and the inner get waits until the
                            // reply send completes; the 500 ms pause then follows.
                            Thread.sleep(500);
                        } catch (InterruptedException | ExecutionException ex) {
                            // If the task is interrupted, for example by shutdownNow during stop,
                            // or the send failed, the error is logged and the steps below still
                            // run.
                            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        // The outbound listener is registered before UI details, the session event
                        // and the job list are pushed for this device.
                        this.registerServerEventsListener(deviceId);
                        ServerUIDetails details = ProxySettings.getUIDetails(deviceId);
                        this.serverCommon.tellDeviceWhereUIIs(deviceId, details);
                        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ADDED));
                        this.serverCommon.informAgentOfAllJobs(deviceId);
                    });
                }
            }
            // Nothing is sent back for BYE; the device service handles it alone.
            case BYE ->
                this.serverCommon.bye(base.getDeviceId());
            case GET_EMAIL -> {
                // Replies with whatever email the device service returns for the sender.
                this.sendReplyAsync(replyTo, correlationId, MessageResponseSerialiser.toJson(new ServerReplyMessage(this.serverCommon.getEmail(base.getDeviceId()))));
            }
            case UPDATE_JOB_STATE -> {
                UpdateJobStateMessage updateMsg = (UpdateJobStateMessage) base;
                // Job state changes are queued through largeHandler along with the lazily injected
                // updater, not applied on this thread.
                largeHandler.insertJobChangeEvent(jobStateUpdater, updateMsg.getTaskInstanceId(), updateMsg.getDeviceId(),
                        updateMsg.getState(), updateMsg.getProgress(), updateMsg.getReason(), updateMsg.getActionResult());
            }
            default -> processMessageCommon(base);
        }
    }

    //Replies to a pre-registration request with the result from the device service
    private void processPreRegisterMessage(String deviceId, String jmsCorrelationID, Destination jmsReplyTo) {

        // An empty result from preRegister still produces a reply, carrying the empty string.
        Optional<String> opt = this.serverCommon.preRegister(deviceId);
        String ret = "";
        if (opt.isPresent()) {
            ret = opt.get();
        }

        this.sendReplyAsync(jmsReplyTo, jmsCorrelationID, MessageResponseSerialiser.toJson(new ServerReplyMessage(ret)));
    }

    /**
     * Maps the device service's Optional to a string, with "" meaning failure; processMessage
     * relies on that.
     */
    private String register(RegisterMessage rm) {

        Optional<String> resp = this.serverCommon.register(rm.getDetails());
        if (resp.isPresent()) {
            return resp.get();
        }
        LOG.warning("failed to register with sc");
        return "";
    }

    private void registerServerEventsListener(String deviceId) {
        try {
            // The outbound queue is named after the device id and created in the server-in
            // session.
            Destination outQueue = this.getServerInSession().createQueue(deviceId);

            // The listener captures the queue and device id: text notifications go through
            // sendMessageFromAnyThread and byte payloads through sendByteMessage.
            ServerOutToDeviceListener listener = new ServerOutToDeviceListener() {
                @Override
                public void notify(ServerNotificationBase ev) {
                    sendMessageFromAnyThread(outQueue, deviceId, ev);
                }

                @Override
                public void notifyByte(ServerNotificationBase ev, byte[] bytes) {
                    sendByteMessage(outQueue, deviceId, ev, bytes);
                }
            };
            // Stored by device id so the device service can later push notifications to this
            // agent.
            this.serverCommon.registerCallback(listener, deviceId);

        } catch (JMSException ex) {
            // On a JMS failure no listener is registered; the caller's remaining post-registration
            // steps still run.
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, "registerServerEventsListener", ex);
        }

    }

}
