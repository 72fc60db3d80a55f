/*
 * Receives agent traffic on the manager's admin JMS queue and turns each message into
 * device-service calls, message-bus events, forwarding to another manager, or JMS replies.
 * Spring's lifecycle hooks drive start and stop, which build two worker pools, the large-message
 * handler and the service-discovery advertiser around the base server. onMessage answers
 * pre-registration and pings itself, decrypts other text messages with the sender's stored key
 * pair, and hands them to processMessage on the six-thread pool. processLargeMessage is the
 * ILargeMessageProcessor entry for job results that arrive with a byte payload. A successful
 * registration is answered first; a two-thread pool then wires a per-device outbound queue and
 * pushes UI details and jobs to the agent.
 */
package com.zenrelix.ascema.managerservice.messaging;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.messages.AgentDiagnosticDataMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudUsersAndGroupsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DatabaseTestQueryResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DeviceCapabilitesMessage;
import com.zenrelix.ascema.endpointcommon.messages.MessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageResponseSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MessageType;
import com.zenrelix.ascema.endpointcommon.messages.MultipleConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.RegisterMessage;
import com.zenrelix.ascema.endpointcommon.messages.RequestClassificationModelMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.domain.ManagerRole;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;
import com.zenrelix.ascema.managerevents.AlfrescoPathStatusEvent;
import com.zenrelix.ascema.managerevents.AtlassianPathStatusEvent;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusMultipleEvent;
import com.zenrelix.ascema.managerevents.DBTestResultsEvent;
import com.zenrelix.ascema.managerevents.DeviceLogAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.ProgressEvent;
import com.zenrelix.ascema.managerevents.RequestClassificationModelEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.UpdateDeviceCapabilitiesEvent;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.ServerOutToDeviceListener;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.messaging.serverserver.CloudItemsBusHelper;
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

/**
 * A Spring singleton, so one instance owns the admin and large queue consumers and both thread
 * pools for the life of the context.
 */
@Service
/*
    Services the admin Queue.
    This class handles incoming messages from the agent.
    LargeMessageHandler() processes the jobs separately
*/
public class LocalJMSServer extends JmsServerBase implements ILargeMessageProcessor {

    /**
     * Used for seen-marking, pre-registration, registration, email lookup, per-device callbacks
     * and telling agents about jobs and the UI; endpointService below has the same type and
     * handles stored device data.
     */
    @Autowired
    private DeviceService serverCommon;
    @Autowired
    private ResultsReciever resultsReceiver;
    /**
     * Only handed to largeHandler when a job state update belongs to this manager; lazy injection
     * defers resolving the bean until that first use.
     */
    @Autowired @Lazy
    JobStateUpdater jobStateUpdater;
    /**
     * Only passed to the audit log when an agent reports a server error.
     */
    @Autowired
    @Lazy
    private TaskManager taskManager;
    /**
     * Used for device lookups, email, sync folders, database drivers and diagnostics, while
     * serverCommon covers session-level work.
     */
    @Autowired
    private DeviceService endpointService;

    /**
     * Holds one key pair per device id; getMessageBase decrypts with its private key, and the same
     * store is handed to the base class and to largeHandler in start.
     */
    @Autowired
    private KeyPairStore kpStore;

    @Autowired
    private ProxySettings proxySettings;

    /**
     * Link to another manager; used only when a job result, state or progress names a different
     * manager UUID, and stays null until setSlaveEnd is called.
     */
    private ISlave slaveEnd;
    /**
     * Consumer of the admin queue, with this instance as its listener.
     */
    private MessageConsumer consumer;
    /**
     * Consumer of the large queue, whose listener is largeHandler rather than this class.
     */
    private MessageConsumer largeConsumer;
    /**
     * Created in start with this instance and the key store, and stopped in stop; it also takes
     * locally owned job state changes from processMessage.
     */
    private LargeMessageHandler largeHandler;
    /**
     * Service-discovery advertiser, created at the end of start and destroyed in stop.
     */
    private JMDNSServer dnsServer;

    /**
     * Read on each relevant message for the message-server port, the manager role and this
     * manager's own UUID.
     */
    private final SettingsFile settings = SettingsFile.getInstance();

    private static final Logger LOG = Logger.getLogger(LocalJMSServer.class.getName());

    /**
     * Six-thread pool that runs pre-registration and all decrypted non-ping messages off the JMS
     * listener thread.
     */
    private ThreadPoolExecutor service;
    /**
     * Separate two-thread pool for post-registration work, so its waits on reply delivery and its
     * sleep never hold a thread of the main pool.
     */
    private ThreadPoolExecutor postregisterworkExe;

    @Autowired
    AuditLogService auditLog;

    /*
        Setup after all Autowired beans are injected.
    */
    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        // Runs once injection is complete, so kpStore and the other beans are present when start
        // builds the handlers.
        start();
    }

    /*
        Called before beans are dropped.
    */
    @PreDestroy
    public void destroy() throws Exception
    {
        // Shuts down the pools, the large handler and the advertiser before the base server.
        stop();
    }

    @Override
    public void start()
    {

        // Every exception is logged and swallowed, so a failed start does not stop the Spring
        // context from coming up.
        try {
            // We create fixed size ThreadPoolExecutors
            // As a containing holder for generic work tasks only.
            LOG.info("start message bus");

            // Core and maximum sizes are equal and the queue is unbounded, so at most six tasks
            // run at once, extra work waits in the queue instead of being rejected, and the
            // 10-second keep-alive has no effect on these core threads.
            this.service = new ThreadPoolExecutor(
                               6,
                               6,
                               10L, TimeUnit.SECONDS,
                               new LinkedBlockingQueue<>(),
                               new CustomizableThreadFactory("LocalJMSServer-"));

            // Same fixed-size, unbounded-queue pattern with two threads; a burst of ten
            // registrations runs two at a time with eight queued.
            this.postregisterworkExe  = new ThreadPoolExecutor(
                                2,
                                2,
                                10L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(),
                                new CustomizableThreadFactory("postregisterworkExe-"));

            // Must exist before setupConsumers attaches it as the listener of the large queue.
            this.largeHandler = new LargeMessageHandler(this, kpStore);

            // Gives the base class the same key store used here for decrypting agent messages.
            super.setKpStore(kpStore);

            //admin queue
            super.start("ascemalocal", settings.getMessageserverPort(), false);

            //advertise on bonjour
            dnsServer = new JMDNSServer();

        } catch (Exception ex) {
            // The null message means only the exception and its stack trace are logged.
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void stop()
    {
        // Logs how many submitted messages are still waiting before the drain.
        LOG.log(Level.INFO, "Draining messages {0}", service.getQueue().size());
        // shutdown rejects new submissions but lets queued and running message tasks finish.
        service.shutdown();
        // Stops the large handler before the drain wait so no new large-queue work is added during
        // it.
        this.largeHandler.stop();
        // shutdownNow interrupts running post-registration work and drops anything queued, so
        // devices registering at shutdown may not get their listener or job list.
        this.postregisterworkExe.shutdownNow();
        // Withdraws the service-discovery advertisement.
        this.dnsServer.destroy();
        // The wait is bounded at 20 seconds; tasks still running after that are left and the base
        // server stops anyway.
        try {
            service.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("Drained OK");
        } catch (InterruptedException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Called last, so queued message tasks get the drain window before the base server is
        // stopped.
        super.stop();
    }

    @Override
    public void setupConsumers()
    {
        // Both consumers use the server-in session; admin text messages go to onMessage here and
        // large-queue messages go to largeHandler.
        try {
            //consumer for the admin queue
            consumer = getServerInSession().createConsumer(adminQueue);
            consumer.setMessageListener(this);

            largeConsumer = getServerInSession().createConsumer(largeQueue);
            largeConsumer.setMessageListener(largeHandler);

        } catch (JMSException e) {
            // A JMS failure is only logged as a warning, leaving either consumer unset and that
            // queue unread.
            LOG.warning(e.getLocalizedMessage());
        } catch (Exception ex) {
            // Any other failure is logged with its stack trace and likewise not rethrown.
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onMessage(Message abstractMessage)
    {
        // Runs on the JMS listener thread, so only header reads, decryption and ping replies
        // happen here; everything else is queued on the pool.
        try {
            //this is a bytemessage, not handled here
            if (abstractMessage instanceof BytesMessage) {
                // Byte payloads belong on the large queue; one arriving here is logged and
                // dropped.
                LOG.severe("byte message on admin queue");
                return;
            }

            // Other non-text message kinds are dropped without a log entry.
            if (!(abstractMessage instanceof TextMessage)) {
                return;
            }
            TextMessage aMessage = (TextMessage)abstractMessage;

            // The message type header is read before decryption, because pre-registration arrives
            // before a key pair exists for the device.
            String type = abstractMessage.getStringProperty("ascema-tmt");

            //special handling for getting a key. All subsequent messages from the agent are encrypted
            if (type != null && type.equals(MessageType.PRE_REGISTER.name())) {
                // Device id, correlation id and reply destination are all taken from JMS headers,
                // so the reply can reach the agent without decrypting the body.
                String deviceId = abstractMessage.getStringProperty("ascema-did");
                service.submit(() -> {
                    try {
                        processPreRegisterMessage(deviceId, abstractMessage.getJMSCorrelationID(), abstractMessage.getJMSReplyTo());
                    } catch (JMSException jmsEx) {
                        // Only the exception text is passed, as a log parameter, so no stack trace
                        // is recorded.
                        Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, jmsEx.getMessage());
                    }
                });
                return;
            }

            //try to decrypt the message using the stored key pair for the agent, and turn into a message
            Optional<MessageBase> baseOpt = getMessageBase(aMessage);
            if (baseOpt.isPresent()) {
                MessageBase base = baseOpt.get();

                // Pings are answered inline rather than on the pool, so a long message queue does
                // not delay them.
                if (base.getType().equals(MessageType.PING)) {
                    // true marks the device as seen from a ping; all other decrypted admin
                    // messages below pass false.
                    this.serverCommon.markAsSeen(base.getDeviceId(), true);
                    // Ping replies carry a true result and use the dedicated ping send path of the
                    // base class.
                    this.sendPingReplyAsync(abstractMessage.getJMSReplyTo(), abstractMessage.getJMSCorrelationID(), MessageResponseSerialiser.toJson(new ServerReplyMessage(true)));
                    return;
                }

                // Marked as seen before the message is queued, so the device counts as active even
                // while its work waits in the pool.
                this.serverCommon.markAsSeen(base.getDeviceId(), false);

                //everything else is processed asynchronously
                service.submit(() -> {
                    try {
                        // The correlation id and reply destination are read inside the task, from
                        // the message object the lambda holds.
                        processMessage(base, abstractMessage.getJMSCorrelationID(), abstractMessage.getJMSReplyTo());
                    } catch (JMSException jmsEx) {
                        Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, jmsEx.getMessage());
                    }
                });
                return;
            }
            // Reached when getMessageBase returns empty; the device id and host headers identify
            // the sender.
            LOG.log(Level.WARNING, "Failed to deserialise message from id {0}  {1}", new Object [] {abstractMessage.getStringProperty("ascema-did"), abstractMessage.getStringProperty("ascema-host")});
            LOG.log(Level.WARNING, "Perhaps the agent is locked to another manager? Try setting LOCK_TO_MANAGER=false in agent.properties, once it connects you can remove the setting");

        } catch (JMSException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    public void setSlaveEnd(ISlave slaveEnd)
    {
        this.slaveEnd = slaveEnd;
    }

    /**
     * Returns the decrypted message for the device named in the ascema-did header, using that
     * device's stored private key.
     */
    private Optional<MessageBase> getMessageBase(TextMessage msg)
    {
        // Starts empty, so the catch block can still report and look up the id if reading the
        // header throws.
        String deviceId = "";
        try {
            deviceId = msg.getStringProperty("ascema-did");
            if (deviceId == null) {
                // No admin notification here; only the decryption failure path below tells admins.
                LOG.warning("No deviceId in message header?");
                return Optional.empty();
            }

            Optional<KeyPair> kpOpt = this.kpStore.getKeyPairForDevice(deviceId);
            // With no key pair this falls through to the final warning and empty result without
            // notifying admins.
            if (kpOpt.isPresent()) {
                // The serialiser's own result is returned as is, so it may also be empty without
                // an exception.
                return MessageSerialiser.fromJson(msg.getText(), kpOpt.get().getPrivate());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "bad message {0} from {1}", new Object [] { ex.getMessage(), deviceId });
            //tell the admins that an agent sent something we could not read
            Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(deviceId,true);
            String devName = "Unknown ("+deviceId+")";
            if (reg.isPresent()) {
                devName = reg.get().deviceDescriptionOrCloudName()+ " ("+deviceId+")";
            }
            String err = "Agent "+devName+" sent unrecognised message, perhaps it's the wrong version, or locked to another manager? See manager log for more details";
            // Posted to the message bus as a warning notification for admins, after which the
            // method still logs and returns empty.
            MessageBus.getBus().post(
                NotificationEvent.createForAdmins(new Notification("Agent Message Failure", err, NotificationType.WARNING))
            );
        }
        // Logged both for a missing key pair and after a decryption failure.
        LOG.log(Level.WARNING, "No key or wrong agent version {0}", new Object [] {deviceId});
        return Optional.empty();
    }

    /**
     * Entry for byte payloads from the large queue: messageBase is the JSON header, parsed without
     * a key, and bytes holds the serialised result.
     */
    @Override
    public void processLargeMessage(String messageBase, byte[] bytes)
    {
        Optional<MessageBase> baseOpt = MessageSerialiser.fromJson(messageBase);
        if (!baseOpt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to deserialise basemessage in bytemessage {0}", messageBase);
            return;
        }
        MessageBase base = baseOpt.get();
        // Marked as seen with true, the same flag pings use.
        this.serverCommon.markAsSeen(base.getDeviceId(), true);
        switch (base.getType()) {
            case JOB_RESULTS:
                // Forwarding applies only when this manager runs as SECONDARY; a primary keeps
                // every result, even one naming another manager.
                boolean isSlave = this.settings.getManagerRole().equals(ManagerRole.SECONDARY);
                BaseResult result = BaseResult.fromByteArray(bytes);
                String recipient = result.getManagerUUID();
                // Forwarded only for a non-empty recipient that differs from this manager's UUID;
                // for example a secondary with UUID A receiving a result for B sends it on, while
                // a result for A, or with no recipient, goes to the local receiver.
                if (isSlave && recipient != null && !recipient.isEmpty() && !recipient.equals(this.settings.getUUID())) {
                    this.slaveEnd.sendResult(result);
                } else {
                    this.resultsReceiver.addResult(result);
                }
                break;
            default:
                // Any other type carried as a byte message is logged and dropped.
                LOG.log(Level.WARNING, "Unknown byte message type {0}", base.getType());
        }
    }


    //fairly standard request, response work. Depending on the type of message we will send a JMS reply
    private void processMessage(MessageBase base, String correlationId, Destination replyTo) throws JMSException
    {
        // Runs on the six-thread pool; each case casts base to the message class its type implies
        // and either replies, updates device data, forwards, or posts an event.
        switch (base.getType()) {
            case REGISTER: {
                RegisterMessage rm = (RegisterMessage) base;
                // An empty string means registration failed, and that empty value is still sent
                // back as the reply.
                String ret = register(rm);
                // The future of the reply send is kept so the follow-up work can wait until the
                // agent has its answer.
                Optional<Future<?>> fut = sendReplyAsync(replyTo, correlationId, MessageResponseSerialiser.toJson(new ServerReplyMessage(ret)));
                if (!ret.isEmpty()) {
                    //no need to call this if we failed to register

                    //wait until the reply has been sent before talking to the agent
                    String deviceId = rm.getDeviceId();
                    // Runs on its own pool so the wait for reply delivery and the sleep do not
                    // block the main message threads.
                    postregisterworkExe.submit(() -> {
                        try {
                            // The outer get unwraps the Optional and the inner get blocks until
                            // the reply send completes; the 500 ms sleep adds a pause before any
                            // messages go to the agent.
                            fut.get().get();
                            Thread.sleep(500);
                        } catch (InterruptedException | ExecutionException ex) {
                            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        //forward server notifications to the device's queue
                        this.registerServerEventsListener(deviceId);

                        ServerUIDetails details  = this.proxySettings.getUIDetails(deviceId);
                        this.serverCommon.tellDeviceWhereUIIs(deviceId, details);

                        // Tells the rest of the manager that a session for this device was added.
                        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ADDED));

                        //ready to start
                        this.serverCommon.informAgentOfAllJobs(deviceId);
                    });

                }
            }
            break;

            case BYE:
                // Ends the device's session in the device service; no reply is sent.
                this.serverCommon.bye(base.getDeviceId());
                break;

            case GET_EMAIL: {
                // Replies with the email stored for the device, looked up by the device service.
                sendReplyAsync(replyTo, correlationId, MessageResponseSerialiser.toJson(new ServerReplyMessage(this.serverCommon.getEmail(base.getDeviceId()))));
            }
            break;

            case UPDATE_EMAIL: {
                UpdateEmailMessage updateEmailMsg = (UpdateEmailMessage) base;
                // Stores the new email first, then announces the change on the bus.
                this.endpointService.setEmailOnDevice(updateEmailMsg.getDeviceId(), updateEmailMsg.getEmail());
                MessageBus.getBus().post(new EmailChangeEvent(updateEmailMsg.getDeviceId(), updateEmailMsg.getEmail()));
            }
            break;

            case UPDATE_JOB_STATE: {
                UpdateJobStateMessage updateJobStateMsg = (UpdateJobStateMessage) base;
                String recipient = updateJobStateMsg.getManagerUUID();
                //state for a job owned by another manager is passed on to it
                if (recipient != null && !recipient.isEmpty() && !recipient.equals(this.settings.getUUID())) {
                    // The forwarding call takes a nullable progress, so an empty Optional becomes
                    // null here, while the local path below keeps the Optional.
                    Progress prog = updateJobStateMsg.getProgress().isPresent()?updateJobStateMsg.getProgress().get():null;
                    this.slaveEnd.updateJobState(updateJobStateMsg.getTaskInstanceId(), updateJobStateMsg.getDeviceId(), updateJobStateMsg.getState(), prog, updateJobStateMsg.getReason(), updateJobStateMsg.getActionResult());
                } else {
                    // Locally owned state changes go through largeHandler along with the job state
                    // updater.
                    this.largeHandler.insertJobChangeEvent(jobStateUpdater,
                            updateJobStateMsg.getTaskInstanceId(),
                            updateJobStateMsg.getDeviceId(),
                            updateJobStateMsg.getState(),
                            updateJobStateMsg.getProgress(),
                            updateJobStateMsg.getReason(),
                            updateJobStateMsg.getActionResult()
                    );
                }
            }
            break;
            case JOB_PROGRESS: {
                UpdateJobProgressMessage msg = (UpdateJobProgressMessage) base;
                //progress for a job owned by another manager is passed straight on
                String recipient = msg.getManagerUUID();
                // The same recipient rule as job state: forward for a non-empty, different UUID,
                // otherwise publish locally.
                if (recipient != null && !recipient.isEmpty() && !recipient.equals(this.settings.getUUID())) {
                    this.slaveEnd.updateJobProgress(msg.getTaskInstanceId(), msg.getDeviceId(), msg.getProgress());
                } else {
                    //otherwise just send out ui events
                    MessageBus.getBus().post(new ProgressEvent(msg.getDeviceId(), msg.getTaskInstanceId(), msg.getProgress()));
                }
            }
            break;

            case SEND_LOG: {
                SendLogMessage sendLogMsg = (SendLogMessage) base;
                // The log content travels on the bus event; nothing is stored or replied here.
                MessageBus.getBus().post(new DeviceLogAvailableEvent(sendLogMsg.getDeviceId(), sendLogMsg.getLog()));
            }
            break;

            case UPDATE_DEVICE_CAPABILITES: {
                DeviceCapabilitesMessage devCapMsg = (DeviceCapabilitesMessage) base;
                // Sync folders take precedence: a message carrying both sync folders and database
                // drivers only updates the folders, because the case returns early.
                if (devCapMsg.hasSyncFolders()) {
                    this.endpointService.updateAgentSyncFolders(devCapMsg.getDeviceId(), devCapMsg.getSyncFolders());
                    MessageBus.getBus().post(new UpdateDeviceCapabilitiesEvent(devCapMsg.getDeviceId(), devCapMsg.getSyncFolders()));
                    // Returning here skips the database driver update as well as the break.
                    return; //no need to do anything else
                }
                if (devCapMsg.hasDbDrivers()) {
                    // Drivers are stored without a bus event, unlike sync folders.
                    this.endpointService.updateAgentDatabaseDrivers(devCapMsg.getDeviceId(), devCapMsg.getDbDrivers());
                }
                //we aren't interested in anything else
            }
            break;

            case CONNECTION_RESPONSE: {
                ConnectionResponseMessage connectionResponseMsg = (ConnectionResponseMessage) base;
                // Connection test results from the agent are passed on to listeners as bus events;
                // the cases that follow do the same for their own result types.
                MessageBus.getBus().post(new ConnectionStatusEvent(connectionResponseMsg.getDeviceId(), connectionResponseMsg.getStatus()));
            }
            break;

            case DATABASE_TEST_QUERY_RESULTS: {
                DatabaseTestQueryResponseMessage msg = (DatabaseTestQueryResponseMessage) base;
                MessageBus.getBus().post(new DBTestResultsEvent(msg.getDeviceId(), msg.getResults()));
            }
            break;

            case CONNECTION_RESPONSE_MULTIPLE: {
                MultipleConnectionResponseMessage msg = (MultipleConnectionResponseMessage) base;
                MessageBus.getBus().post(new ConnectionStatusMultipleEvent(msg.getDeviceId(), msg.getStatuses()));
            }
            break;

            case ALFRESCO_PATH: {
                AlfrescoPathMessage alfrescoPathMsg = (AlfrescoPathMessage) base;
                MessageBus.getBus().post(new AlfrescoPathStatusEvent(alfrescoPathMsg.getDeviceId(), alfrescoPathMsg.isOk(), alfrescoPathMsg.getReason(), alfrescoPathMsg.getPath()));
            }
            break;

            case ASPECTS: {
                AlfrescoAspectsMessage aspectsMsg = (AlfrescoAspectsMessage) base;
                MessageBus.getBus().post(new AlfrescoAspectsEvent(aspectsMsg.getHost(), aspectsMsg.getDeviceId(), aspectsMsg.getAspects()));
            }
            break;

            case CLOUD_USERS: {
                CloudUsersAndGroupsMessage cloudUsersMsg = (CloudUsersAndGroupsMessage) base;
                MessageBus.getBus().post(new CloudUsersAndGroupsEvent(cloudUsersMsg.getHostName(), cloudUsersMsg.getDeviceId(),
                        cloudUsersMsg.getUsers(), cloudUsersMsg.getGroups(), cloudUsersMsg.getDeviceType(),
                        cloudUsersMsg.isFirstMessage(), cloudUsersMsg.isLastMessage()));
            }
            break;

            case ATLASSIAN_PATH: {
                AtlassianPathMessage atlassianPathMsg = (AtlassianPathMessage) base;
                MessageBus.getBus().post(new AtlassianPathStatusEvent(atlassianPathMsg.getDeviceId(), atlassianPathMsg.isOk(),
                        atlassianPathMsg.getReason(), atlassianPathMsg.getPath()));
            }
            break;

            case CLOUD_ITEMS:
                // Cloud item batches are handed as a whole to the bus helper rather than posted as
                // a single event here.
                CloudItemsBusHelper.dealWithPlatformObjects((CloudItemsMessage) base);
                break;

            case SERVER_ERROR_AUDIT_LOG: {
                ServerErrorAuditLogMessage msg = (ServerErrorAuditLogMessage) base;
                // The task manager is passed into the audit service along with the agent's error
                // report.
                this.auditLog.auditServerError(this.taskManager, msg);
            }
            break;

            case AGENT_DIAGNOSTIC_DATA: {
                AgentDiagnosticDataMessage msg = (AgentDiagnosticDataMessage) base;
                // Diagnostics are stored through the endpoint service without a reply or event.
                this.endpointService.updateAgentDiagnostics(msg.getDeviceId(), msg.getData());
            }
            break;
            case REQUEST_CLASSIFICATION_MODEL:
                RequestClassificationModelMessage msg = (RequestClassificationModelMessage) base;
                // The request is republished with the agent's timestamp and device id for whatever
                // serves classification models.
                MessageBus.getBus().post(new RequestClassificationModelEvent(msg.getTimestamp(), msg.getDeviceId()));
                break;
            default:
                // Unlisted types are logged and dropped without any reply to the agent.
                LOG.log(Level.WARNING, "Unknown message type {0}", base.getType());
        }
    }

    /*
        Replies with the result of pre-registering the device.
    */
    private void processPreRegisterMessage(String deviceId, String correlationId, Destination replyTo)
    {
        // Runs before any key pair is used, since pre-registration is how the device obtains one.
        Optional<String> opt = this.serverCommon.preRegister(deviceId);

        // Stays empty on failure, so the agent always gets a reply, with an empty result when
        // pre-registration fails.
        String ret = "";
        if (opt.isPresent()) {
            ret = opt.get();
        }
        // The reply is sent in plain form, keyed by the correlation id taken from the original
        // headers.
        sendReplyAsync(replyTo, correlationId, MessageResponseSerialiser.toJson(new ServerReplyMessage(ret)));
    }

    private String register(RegisterMessage rm)
    {
        // Uses only the registration details carried by the message.
        Optional<String> resp = this.serverCommon.register(rm.getDetails());
        if (resp.isPresent()) {
            return resp.get();
        }

        LOG.warning("failed to register with sc");
        // The empty string is the failure signal that processMessage checks before scheduling
        // follow-up work.
        return "";
    }

    private void registerServerEventsListener(String deviceId)
    {
        try {
            // The outbound queue is named after the device id, so each device gets its own queue
            // for server notifications.
            Destination outQueue = this.getServerInSession().createQueue(deviceId);
            ServerOutToDeviceListener listener = new ServerOutToDeviceListener() {
                @Override
                public void notify(ServerNotificationBase ev)
                {
                    // Text notifications use the send path meant for calls from any thread,
                    // because notifications can come from threads other than the JMS listener.
                    sendMessageFromAnyThread(outQueue, deviceId, ev);
                }

                @Override
                public void notifyByte(ServerNotificationBase ev, byte[] bytes)
                {
                    // Notifications with a byte payload go out as byte messages on the same device
                    // queue.
                    sendByteMessage(outQueue, deviceId, ev, bytes);
                }
            };
            // Registered per device id, so the device service can address notifications to this
            // device's queue.
            this.serverCommon.registerCallback(listener, deviceId);
        } catch (JMSException ex) {
            // On failure the device gets no outbound listener, but the remaining post-registration
            // steps still run.
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, "registerServerEventsListener", ex);
        }
    }
}
