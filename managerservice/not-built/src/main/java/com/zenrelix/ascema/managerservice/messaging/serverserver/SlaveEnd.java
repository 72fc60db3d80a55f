/*
 * Connects this manager, acting as a secondary, to a primary manager over an SSL ActiveMQ
 * connection and relays traffic both ways. start opens one session with two persistent producers
 * on fixed queues and a consumer on a queue named by this manager's UUID, then queues a join
 * message on a single-thread executor. Local event-bus events and job updates are turned into
 * outbound messages; job results travel as raw bytes on the separate large queue. Inbound messages
 * are dispatched by their "mtkey" property either to device notification routing or to
 * server-to-server handling, which call the device, task, license, results and alerting services.
 * stop queues a bye message behind any pending join, drains the executor and only then closes the
 * connection.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.MessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.RespondToJobMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CancelJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckAtlassianPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.EmailChangeServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudItemsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudUsersServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.OpenFileServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.PauseJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIUrlServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetFollowNetworkSharesServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;
import com.zenrelix.ascema.managerevents.AlfrescoPathStatusEvent;
import com.zenrelix.ascema.managerevents.AtlassianPathStatusEvent;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;
import com.zenrelix.ascema.managerevents.ConnectionStatusEvent;
import com.zenrelix.ascema.managerevents.DeviceLogAvailableEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.UpdateDeviceCapabilitiesEvent;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.LocalJMSServer;
import com.google.common.eventbus.Subscribe;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;

@Component
public class SlaveEnd implements ISlave, ExceptionListener, MessageListener {

    /**
     * Rebuilt on each start from the current settings, so a changed primary host or port takes
     * effect on the next start.
     */
    private ActiveMQSslConnectionFactory factory;
    /**
     * Null means not connected; every send method checks this field, and stop sets it back to null
     * after closing.
     */
    private Connection connection = null;
    /**
     * Named after this manager's UUID from settings, so each secondary listens on its own queue.
     */
    private Queue inboundNotificationsQueue;
    private MessageConsumer consumer;

    private static final Logger LOG = Logger.getLogger(SlaveEnd.class.getName());

    private Session session;
    /**
     * producer carries map and text messages to the normal inbound queue; largeProducer carries
     * byte payloads of job results to the large inbound queue.
     */
    private MessageProducer producer, largeProducer;
    private final SettingsFile settings;
    /**
     * Becomes true only after every setup step in start has succeeded; stop checks it, so a second
     * stop returns at once.
     */
    private boolean isRunning = false;
    /**
     * Single-thread executor: tasks run one at a time in submission order, so a queued join always
     * completes before a later bye.
     */
    private ThreadPoolExecutor serviceExec;

    @Autowired
    private DeviceService endpointService;

    @Autowired
    private TaskManager taskManger;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private ResultsManager searchResultsManager;

    @Autowired
    private AlertingController alertingController;

    public SlaveEnd() {
        this.producer = null;
        this.largeProducer = null;
        this.session = null;
        this.settings = SettingsFile.getInstance();
        MessageBus.getBus().register(this);
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns true only if every step succeeds; any exception is logged and false returned.
     * Calling stop(false) first means a restart sends bye and closes the previous connection
     * before the new one is opened.
     */
    public boolean start() {
        try {
            this.stop(false);

            // One core and one maximum thread with an unbounded queue, so submitted tasks never
            // run in parallel; threads are named with the "SlaveEnd-" prefix.
            serviceExec = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>(), new CustomizableThreadFactory("SlaveEnd-"));

            String url = "ssl://" + settings.getMasterHost() + ":" + settings.getMasterSlavePort()+"?verifyHostName=false";
            LOG.log(Level.INFO, "Connecting to primary on {0}", url);
            factory = new ActiveMQSslConnectionFactory(url);
            // The client key manager supplies this side's certificate and the trust manager
            // decides which server certificates are accepted.
            factory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());
            
            // ActiveMQ only deserialises ObjectMessage classes from trusted packages; the split
            // gives three entries: java.lang, java.util and com.zenrelix.ascema.
            factory.setTrustedPackages(new ArrayList(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
            
            
            connection = factory.createConnection();

            // The listener is set before start so a failure on the live connection reaches
            // onException, which stops this end.
            connection.setExceptionListener(this);
            connection.start();
            // Non-transacted with AUTO_ACKNOWLEDGE: each inbound message is acknowledged once
            // onMessage returns.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(session.createQueue("AscemaServerInQueue"));
            // PERSISTENT delivery makes the broker store each message, so it survives a broker
            // restart before the primary consumes it.
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            largeProducer = session.createProducer(session.createQueue("AscemaServerLargeInQueue"));
            largeProducer.setDeliveryMode(DeliveryMode.PERSISTENT);

            inboundNotificationsQueue = session.createQueue(settings.getUUID());
            // Setting a listener makes delivery asynchronous: onMessage is called on the session's
            // thread, not on the caller of start.
            consumer = session.createConsumer(inboundNotificationsQueue);
            consumer.setMessageListener(this);
            // Set only after all resources exist; if any earlier step throws, this stays false.
            isRunning = true;
            // join runs on the executor, so start returns without waiting for the device list to
            // be copied and sent.
            serviceExec.submit(() -> {
                join();
            });

            LOG.info("Connected to primary");
            return true;

        } catch (JMSException ex) {
            LOG.log(Level.WARNING, "failed to connect {0}", ex.getLocalizedMessage());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    /**
     * Uses its own factory and connection built from the same settings, leaving the fields used by
     * start untouched. Returns true if the connection starts; a failure while closing it is only
     * logged and still returns true.
     */
    public boolean testConnection() {
        Connection testConn;
        try {
            String url = "ssl://" + settings.getMasterHost() + ":" + settings.getMasterSlavePort()+"?verifyHostName=false";
            LOG.log(Level.INFO, "Testing connection to primary on {0}", url);
            ActiveMQSslConnectionFactory testFactory = new ActiveMQSslConnectionFactory(url);
            testFactory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());
            testFactory.setTrustedPackages(new ArrayList(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
            testConn = testFactory.createConnection();
            testConn.setExceptionListener(this);
            testConn.start();
            
        } catch (Exception ex) {
           Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
           return false;
        }
        try {
            testConn.close();
        } catch (JMSException ex) {
             Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return true;
    }

    @Override
    public void onException(JMSException jmse) {

        LOG.log(Level.WARNING, "On Secondary end JMS Exception {0}", jmse.getLocalizedMessage());
        this.stop(false);
    }

    /**
     * Synchronized so overlapping calls from onException, start and message handling cannot both
     * shut down the executor. Order matters: bye is queued behind any pending join, the executor
     * is drained for up to 20 seconds, and only then is the connection closed, because both sends
     * need it open. On timeout or interrupt the connection is still closed.
     */
    public synchronized void stop(boolean forever) {
        if (!isRunning()) {
            return;
        }
        isRunning = false;
        serviceExec.submit(() -> {
            bye(forever);
        });

        serviceExec.shutdown();
        try {
            serviceExec.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("Slave Drained OK");
        } catch (InterruptedException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (this.connection == null) {
            return;
        }

        LOG.info("Closing Secondary JMS connection");

        try {

            // Under JMS, closing a connection also closes its sessions, producers and consumers,
            // and closing an already closed object is allowed, so the following close calls do not
            // fail.
            this.connection.close();
            if (this.producer != null) {
                this.producer.close();
            }
            if (this.session != null) {
                this.session.close();
            }

        } catch (JMSException ex) {
            LOG.log(Level.WARNING, ex.getLocalizedMessage());
        }

        // From here every send returns false until the next successful start.
        this.connection = null;
        LOG.info("Closed JMS connection");

    }

    /**
     * The primary is sent the full device registration with the event's reason; if the device id
     * is unknown, nothing is sent.
     */
    @Subscribe
    public void handleSessionChange(SessionChangeEvent ev) {
        Optional<DeviceRegistration> reg = this.endpointService.getDeviceFromId(ev.getDeviceId(), true);
        if (reg.isPresent()) {
            SessionChangeServerServerMessage msg = new SessionChangeServerServerMessage(settings.getUUID(), settings.getManagerName(), ev.getReason(), reg.get(), "");
            sendMessageNoReply(msg);

        }
    }

    /**
     * Capability changes are sent as an UPDATED session change carrying the whole registration, so
     * the primary replaces its copy of the device.
     */
    @Subscribe
    public void handleUpdateAgentCapabilities(UpdateDeviceCapabilitiesEvent ev) {

        Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(ev.getDeviceId(), true);
        if (reg.isPresent()) {
            SessionChangeServerServerMessage msg = new SessionChangeServerServerMessage(settings.getUUID(), settings.getManagerName(), SessionChangeEvent.Reason.UPDATED, reg.get(), "");
            sendMessageNoReply(msg);

        }
    }

    /**
     * The event's own fields beyond the device id are not sent; the primary gets the looked-up
     * registration with reason UPDATED, as for capability changes.
     */
    @Subscribe
    public void handleEmailChange(EmailChangeEvent ev) {
        Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(ev.getDeviceId(), true);
        if (reg.isPresent()) {
            SessionChangeServerServerMessage msg = new SessionChangeServerServerMessage(settings.getUUID(), settings.getManagerName(), SessionChangeEvent.Reason.UPDATED, reg.get(), "");
            sendMessageNoReply(msg);

        }
    }

    /**
     * Sent as a JSON text message on the normal queue through the MessageBase overload.
     */
    @Subscribe
    public void handleSendLog(DeviceLogAvailableEvent ev) {
        SendLogMessage msg = new SendLogMessage(ev.getLog(), ev.getDeviceId());
        sendMessageNoReply(msg);
    }

    @Subscribe
    public void handlePlatformConnectionStatusChange(ConnectionStatusEvent ev) {
        ConnectionResponseMessage msg
                = new ConnectionResponseMessage(ev.getStatus(), ev.getDeviceId());
        sendMessageNoReply(msg);
    }

    @Subscribe
    public void handleAlfrescoPathStatusChange(AlfrescoPathStatusEvent ev) {
        AlfrescoPathMessage msg = new AlfrescoPathMessage(ev.isOk(), ev.getReason(), ev.getDeviceId(), ev.getPath());
        sendMessageNoReply(msg);
    }

    @Subscribe
    public void handleAlfrescoNewAspects(AlfrescoAspectsEvent ev) {
        AlfrescoAspectsMessage msg = new AlfrescoAspectsMessage(ev.getHost(), ev.getDeviceId(), ev.getAspects());
        sendMessageNoReply(msg);
    }

    @Subscribe
    public void handleAtlassianPathStatusChange(AtlassianPathStatusEvent ev) {
        AtlassianPathMessage msg = new AtlassianPathMessage(ev.isOk(), ev.getReason(), ev.getDeviceId(), ev.getPath());
        sendMessageNoReply(msg);
    }

    /**
     * The four cloud item handlers share one pattern: CloudItemsFactory turns the event's list
     * into a CloudItemsMessage tagged with a CloudItemType, which is how the primary tells spaces,
     * projects, security levels and repos apart.
     */
    @Subscribe
    public void handleAtlassianNewSpaces(AtlassianSpacesEvent ev) {
        CloudItemsMessage msg = CloudItemsFactory.toMessage(ev.getDeviceId(), ev.getSpaces(), CloudItemType.CONFLUENCE_SPACE);
        sendMessageNoReply(msg);
        
    }
    
    @Subscribe
    public void handleAtlassianNewProjects(JiraProjectsEvent ev) {
        CloudItemsMessage msg = CloudItemsFactory.toMessage(ev.getDeviceId(), ev.getProjects(), CloudItemType.JIRA_PROJECT);
        sendMessageNoReply(msg);
        
    }

    @Subscribe
    public void handleAtlassianNewSecurityLevels(JiraSecuritySchemesEvent ev) {
        CloudItemsMessage msg = CloudItemsFactory.toMessage(ev.getDeviceId(), ev.getSchemes(), CloudItemType.JIRA_SECURITY_LEVEL);
        sendMessageNoReply(msg);
       
    }
    
     @Subscribe
    public void handleAtlassianNewRepos(BitBucketReposEvent ev) {
        CloudItemsMessage msg = CloudItemsFactory.toMessage(ev.getDeviceId(), ev.getRepos(), CloudItemType.BITBUCKET_REPO);
        sendMessageNoReply(msg);
        
    }
    

    @Override
    public boolean sendResult(BaseResult res) {

        ByteBuffer bytes = res.toByteBuffer();
        RespondToJobMessage msg = new RespondToJobMessage(res.getDeviceId());
        msg.setManagerUUID(settings.getUUID());
        return sendLargeMessageNoReply(bytes, msg);
    }

    @Override
    public void updateJobState(String instanceId, String deviceId, JobState state, Progress progress, String reason,ActionResult actionResult) {

        UpdateJobStateMessage msg = new UpdateJobStateMessage(instanceId,
                state,
               deviceId, progress, reason, actionResult);
        msg.setManagerUUID(settings.getUUID());
        sendMessageNoReply(msg);

    }
    @Override
    public void updateJobProgress(String taskInstanceId, String deviceId, Progress progress) {
        UpdateJobProgressMessage msg
                = new UpdateJobProgressMessage(taskInstanceId, deviceId, progress);
        msg.setManagerUUID(settings.getUUID());
        sendMessageNoReply(msg);
    }

    /**
     * Announces this secondary to the primary with its UUID, name and allocated license, plus a
     * list of all devices. Each registration goes through the DeviceRegistration copy constructor,
     * and only the copies are placed in the message.
     */
    public void join() {
        SecondaryConfig config = new SecondaryConfig(
                settings.getUUID(),
                settings.getManagerName(),
                this.licenseManager.getAllocatedLicense());

        List<DeviceRegistration> deepcopy = new ArrayList<>();
        for (DeviceRegistration r : this.endpointService.getAllDevices(false)) {
            deepcopy.add(new DeviceRegistration(r));
        }

        JoinServerServerMessage msg = new JoinServerServerMessage(config,deepcopy);
        sendMessageNoReply(msg);
    }

    /**
     * The forever flag is passed through unchanged; every call to stop in this class passes false.
     */
    public void bye(boolean forever) {
        ByeServerServerMessage msg = new ByeServerServerMessage(settings.getUUID(),forever);
        sendMessageNoReply(msg);
    }

    /**
     * The header is serialised to JSON in the string property "TYPE" and the payload is the whole
     * backing array of the buffer, so toByteBuffer must return an array-backed buffer whose array
     * holds exactly the payload; position and limit are not consulted.
     */
    private boolean sendLargeMessageNoReply(ByteBuffer bytes, MessageBase base) {
        if (this.connection == null) {
            return false;
        }

        try {
            BytesMessage bm = this.session.createBytesMessage();
            bm.setStringProperty("TYPE", MessageSerialiser.toJson(base));
            bm.writeBytes(bytes.array());
            this.largeProducer.send(bm);
            return true;
        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Chosen when the argument's static type is a server-to-server message (join, bye, ping,
     * session change): the factory fills a MapMessage. Both overloads send through the same
     * producer and queue.
     */
    private boolean sendMessageNoReply(BaseServerServerMessage base) {

        if (this.connection == null) {
            return false;
        }

        try {

            MapMessage mapMessage = this.session.createMapMessage();
            ServerServerMessageJMSFac.toJMSMessage(base, mapMessage);
            this.producer.send(mapMessage);

        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, "SendMessageNoReply", ex);
            return false;
        }
        return true;
    }

    /**
     * Endpoint-style messages are serialised whole to JSON and sent as a TextMessage; returns
     * false when not connected or the send fails.
     */
    private boolean sendMessageNoReply(MessageBase base) {

        if (this.connection == null) {
            return false;
        }

        try {
            TextMessage message = this.session.createTextMessage();
            message.setText(MessageSerialiser.toJson(base));
            this.producer.send(message);

        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, "SendMessageNoReply", ex);
            return false;
        }
        return true;
    }

    /**
     * "mtsn" marks a notification aimed at a device and "mtss" a server-to-server message; a
     * message of either kind that is not a MapMessage is dropped without a log. A JMSException is
     * logged, and with AUTO_ACKNOWLEDGE the message is still acknowledged after return.
     */
    @Override
    public void onMessage(Message message) {
        try {
            String strtype = message.getStringProperty("mtkey");

            switch (strtype) {
                case "mtsn":

                    if (message instanceof MapMessage msg) {
                        // The device id comes from the map envelope rather than the parsed
                        // notification and is passed alongside it, because most routed handlers
                        // take it from here.
                        String deviceId = msg.getString("deviceId");
                        Optional<ServerNotificationBase> opt = ServerNotificationJMSFac.fromJMSMessage(ServerNotificationJMSFac.getJsonFromMessage(message));
                        if (opt.isPresent()) {
                            routeServerNotificationMessage(opt.get(), deviceId);
                        } else {
                            LOG.warning("failed to deserialise server notification");
                        }

                    }
                    break;
                case "mtss":

                    if (message instanceof MapMessage msg) {
                        Optional<BaseServerServerMessage> base = ServerServerMessageJMSFac.fromJMSMessage(msg);
                        if (base.isPresent()) {
                            processServerServerMessage(base.get());
                        } else {
                            LOG.warning("failed to deserialise server server message in Secondary");
                        }
                    }

                    break;

                default:
                    LOG.log(Level.WARNING, "Unknown message type sent from server {0}", message);
            }

        } catch (JMSException e) {
            LOG.log(Level.SEVERE, "onMessage", e);
        }
    }

    /**
     * Each case casts the notification to the class matching its type. Most cases act on the
     * envelope's device id; SERVER_UI_PORT uses the id inside the message, and the path, aspect,
     * cloud item and cloud user requests pass no device id.
     */
    private void routeServerNotificationMessage(ServerNotificationBase notify, String deviceId) {
        LOG.log(Level.INFO, "Receive server notification {0}", notify);
        switch (notify.getType()) {
            case JOB_AVAILABLE -> {
                JobsAvailableServerMessage msg = (JobsAvailableServerMessage) notify;
                this.endpointService.informJobAvailable(deviceId, msg.getJobs(), msg.getUidetails());
            }
            case CANCEL_JOB -> {
                CancelJobServerMessage msg = (CancelJobServerMessage) notify;
                this.taskManger.cancelJob(msg.getInstanceId(), deviceId);
            }
            case PAUSE_JOB -> {
                PauseJobServerMessage msg = (PauseJobServerMessage) notify;
                this.taskManger.pauseJob(msg.getInstanceId(), deviceId, false);
            }
            case EMAIL_CHANGE -> {
                EmailChangeServerMessage msg = (EmailChangeServerMessage) notify;
                this.endpointService.setEmailOnDevice(deviceId, msg.getEmail());
            }

            case ALERT ->
                 {AlertServerMessage msg = (AlertServerMessage) notify;
                this.alertingController.alertEndpoint(deviceId, msg);}

            case SERVER_UI_PORT ->
                 {ServerUIUrlServerMessage msg = (ServerUIUrlServerMessage) notify;
                this.endpointService.tellDeviceWhereUIIs(msg.getDeviceId(), msg.getDetails());}

            case FOLLOW_NETWORK_SHARES ->
                 {SetFollowNetworkSharesServerMessage msg = (SetFollowNetworkSharesServerMessage) notify;
                this.endpointService.setFollowNetworkShares(msg.getUser(), deviceId, msg.isFollow());}

            // Needs no payload, so the notification is not cast; only the device id is used.
            case SEND_LOG -> this.endpointService.getLog(deviceId);

            case CHECK_PATH -> {
                CheckPathServerMessage msg = (CheckPathServerMessage) notify;
                this.endpointService.checkAlfrescoPath(msg.getPath());
            }
            case CHECK_ATLASSIAN_PATH -> {
                CheckAtlassianPathServerMessage msg = (CheckAtlassianPathServerMessage) notify;
                this.endpointService.checkAtlassianPath(msg.getPath());
            }
            case GET_ASPECTS -> this.endpointService.getAspects();

            case GET_CLOUD_ITEMS -> {
                GetCloudItemsServerMessage msg = (GetCloudItemsServerMessage) notify;
                // Maps the requested item type to the fetch call for that kind of item; the four
                // types match those used by the outbound cloud item handlers.
                switch (msg.getItemType()) {
                    case BITBUCKET_REPO ->
                        this.endpointService.getBitbucketRepos();
                    case CONFLUENCE_SPACE ->
                        this.endpointService.getAtlassianSpaces();
                    case JIRA_PROJECT ->
                        this.endpointService.getJiraProjects();
                    case JIRA_SECURITY_LEVEL ->
                        this.endpointService.getJiraSecuritySchemes();
                    default ->
                        LOG.log(Level.WARNING, "unknown cloud item type {0}", msg.getItemType());
                }

            }

            case GET_CLOUD_USERS -> {
                GetCloudUsersServerMessage msg = (GetCloudUsersServerMessage) notify;
                DeviceType type = msg.getDeviceType();
                this.endpointService.getCloudUsers(type);
            }

            // Test and set both carry a SetCloudCredentialsServerMessage: test passes the
            // credentials object for the device, while set serialises them to JSON and stores them
            // with their type under the fixed "primary" string.
            case TEST_CLOUD_CREDENTIALS -> {
                SetCloudCredentialsServerMessage msg = (SetCloudCredentialsServerMessage) notify;
                CloudCredentials creds = msg.getCredentials();
                this.endpointService.testCloudCredentials(deviceId, creds);
            }

            case SET_CLOUD_CREDENTIALS -> {
                
                SetCloudCredentialsServerMessage msg = (SetCloudCredentialsServerMessage) notify;
                CloudCredentials creds = msg.getCredentials();
                try {
                    this.endpointService.setCloudCredentialsAndDeviceType("primary", deviceId,creds.toJSON(),creds.getType()  );
                } catch (JsonProcessingException ex) {
                    Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            case OPEN_FILE -> {
                OpenFileServerMessage msg = (OpenFileServerMessage) notify;
                this.searchResultsManager.openFile(msg.getFilepath(),msg.getLink(),deviceId, true);
            
        } 
        
    
        // Notification types not listed are ignored without a log, unlike unhandled
        // server-to-server messages below.
        default -> {
        }
    }

    }
    /**
     * Applies decisions sent by the primary. NAME_TAKEN and LICENCE_LIMIT_REACHED both notify
     * admins and stop this end, and since nothing here restarts it, sends return false until start
     * is called again.
     */
    private void processServerServerMessage(BaseServerServerMessage base) {
        LOG.log(Level.INFO, "Receive server server message {0}", base);
        switch (base.getType()) {
            case SESSION_CHANGE -> {
                SessionChangeServerServerMessage msg = (SessionChangeServerServerMessage) base;
                // ALLOW, DENY and REMOVED act on the user and device id in the message; UPDATED
                // replaces the whole stored registration with the one sent.
                switch (msg.getReason()) {
                    case ALLOW ->
                        this.endpointService.allowAccess(msg.getUser(), msg.getDeviceReg().getDeviceId());
                    case DENY ->
                        this.endpointService.denyAccess(msg.getUser(), msg.getDeviceReg().getDeviceId());
                    case REMOVED ->
                        this.endpointService.deleteDevice(msg.getUser(), msg.getDeviceReg().getDeviceId());
                    case UPDATED ->
                        this.endpointService.updateDevice(msg.getDeviceReg());
                    default -> {
                    }
                }
            }

            case USE_MASTER_LICENSE ->
                {UseMasterLicenseServerServerMessage useMasterMsg = (UseMasterLicenseServerServerMessage) base;
                // The primary's allocations replace the local ones, tying this secondary's license
                // to the primary.
                licenseManager.setAllocations(useMasterMsg.getAllocations());
                }

            case NAME_TAKEN ->
                 {NameTakenServerServerMessage msg = (NameTakenServerServerMessage) base;
                Notification n = new Notification("Secondary Configuration Error", "Name already taken " + msg.getName() + "- failed to connect ", NotificationType.ERROR);
                MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
                LOG.log(Level.WARNING, "Name already taken for secondary - {0} stopping secondary", msg.getName());
                // This runs on the listener thread, so the connection delivering this message is
                // closed during its own delivery.
                this.stop(false);}

            case USE_UI ->
                 {UseUIServerServerMessage msg = (UseUIServerServerMessage) base;
                // Records whether devices should use the primary's UI and its details.
                this.endpointService.setPrimaryUIDetails(msg.isUse(), msg.getDetails());}

            case LICENCE_LIMIT_REACHED ->
                 {LicenceLimitReachedServerServerMesage msg = (LicenceLimitReachedServerServerMesage) base;

                Notification n = new Notification("Licence limit reached", "Licence limit reached for secondary managers. Licence on your primary server allows a maximum of " + msg.getMaxSecondaryAgents() + " secondary managers", NotificationType.ERROR);
                MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
                LOG.log(Level.WARNING, "License Limit. Cannot join primary as max secondary allowed in licence is  {0} stopping secondary", msg.getMaxSecondaryAgents());
                // The message carries the primary's maximum number of secondaries, which appears
                // in both the admin notification and the log.
                this.stop(false);}

            default ->
                LOG.log(Level.WARNING, "Unhandled server server message in slave {0}", base);
        }
    }

    /**
     * Sends this manager's UUID and name to the primary; a failed send is only logged, and nothing
     * is returned to the caller.
     */
    public void ping() {
        PingServerServerMessage ping = new PingServerServerMessage(settings.getUUID(), settings.getManagerName());
        this.sendMessageNoReply(ping);
    }

}
