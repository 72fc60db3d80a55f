/*
 * Runs the secondary manager's side of its link to a primary over an SSL ActiveMQ connection.
 * start opens one session with two producers, one for a normal and one for a large inbound queue
 * on the primary, plus a consumer on a queue named after this manager's UUID. Outgoing traffic
 * takes three forms: server-server messages as map messages, agent messages as JSON text, and job
 * results as byte messages on the large queue. Incoming messages are split by their mtkey property
 * into server notifications, mostly handed to local device, alerting and results services, and
 * server-server control messages such as licence allocation, session changes and cloud cache
 * requests. A single-thread executor keeps join after start and bye before shutdown, and a null
 * connection field makes every send return false.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.RespondToJobMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.EmailChangeServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.OpenFileServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetFollowNetworkSharesServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.CloudItemsController;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.LocalJMSServer;
import com.zenrelix.ascema.managerservice.persist.cloudcache.CloudCacheExportForPrimary;
import com.google.common.eventbus.Subscribe;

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

import tools.jackson.core.JacksonException;

@Component
public class SlaveEnd implements ISlave, ExceptionListener, MessageListener {

    /**
     * Both start and testConnection replace this factory, so it holds whichever of the two ran
     * last.
     */
    private ActiveMQSslConnectionFactory factory;
    /**
     * Null before the first start and after stop; each send method checks it first and returns
     * false when it is null.
     */
    private Connection connection = null;
    private Queue inboundNotificationsQueue;
    private MessageConsumer consumer;
    private static final Logger LOG = Logger.getLogger(SlaveEnd.class.getName());
    private Session session;
    private MessageProducer producer;
    /**
     * Sends to the primary's large inbound queue and is used only for job result bytes from
     * sendResult.
     */
    private MessageProducer largeProducer;
    private final SettingsFile settings;
    /**
     * Set only at the end of a successful start and cleared first in stop, so a repeated stop
     * returns early.
     */
    private boolean isRunning = false;
    /**
     * Single-thread executor, created again on each start because stop shuts the old one down; it
     * runs join and bye off the caller's thread in submission order.
     */
    private ThreadPoolExecutor service;

    @Autowired
    private DeviceService endpointService;
    
    @Autowired
    private LicenseManager licenseManager;
   
    @Autowired
    private ResultsManager searchResultsManager;
    
    @Autowired
    private AlertingController alertingController;
    
    @Autowired
    private CloudItemsController cloudItemsController;

    public SlaveEnd() {
        this.producer = null;
        this.largeProducer = null;
        this.session = null;
        this.settings = SettingsFile.getInstance();
        // Registering on the shared bus lets handleSessionChange receive SessionChangeEvent posts,
        // even before start connects.
        MessageBus.getBus().register(this);
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean start() {

        try {
            // Tears down any previous link and sends bye to the primary; when not running, such as
            // on the first start, it returns at once.
            stop(false); // cancel any existing connections first.

            // One core and one maximum thread with an unbounded queue means queued tasks run one
            // at a time in the order they were submitted.
            service = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new CustomizableThreadFactory("SlaveEnd-"));

            // The verifyHostName=false option switches off ActiveMQ's check of the host name
            // against the server certificate.
            String url = "ssl://" + settings.getMasterHost() + ":" + settings.getMasterSlavePort() + "?verifyHostName=false";
            LOG.log(Level.INFO, "Connecting to primary on {0}", url);
            factory = new ActiveMQSslConnectionFactory(url);
            factory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(),
                    JMSCerts.getClientTrustManager(), new SecureRandom());
            // Limits the packages whose classes ActiveMQ will deserialise from object messages to
            // java.lang, java.util and the application's own package.
            factory.setTrustedPackages(new ArrayList<>(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));

            connection = factory.createConnection();
            // Connection-level failures are routed to onException, which calls stop(false).
            connection.setExceptionListener(this);

            connection.start();
            // Non-transacted with AUTO_ACKNOWLEDGE, so each received message is acknowledged once
            // onMessage returns.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            Queue serverQueue = session.createQueue("AscemaServerInQueue");

            producer = session.createProducer(serverQueue);
            // PERSISTENT delivery asks the broker to store each message so it survives a broker
            // restart.
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            
            Queue largeServerQueue = session.createQueue("AscemaServerLargeInQueue");

            largeProducer = session.createProducer(largeServerQueue);
            largeProducer.setDeliveryMode(DeliveryMode.PERSISTENT);

            // Naming the consumer queue after this manager's own UUID gives it a queue separate
            // from any other secondary's.
            inboundNotificationsQueue = session.createQueue(settings.getUUID());
            consumer = session.createConsumer(inboundNotificationsQueue);
            consumer.setMessageListener(this);
            // The flag is set before join is queued, so a stop arriving afterwards still sends bye
            // and drains the pool.
            isRunning = true;
            // join runs on the executor, so start returns without waiting while the device list is
            // gathered and sent.
            service.submit(() -> {
                join();
            });
            
            LOG.info("Connected to primary");
            return true;
        } catch (JMSException ex) {
             // A JMS failure, such as an unreachable primary, logs a warning and returns false;
             // any other exception is logged as severe and also returns false.
             LOG.log(Level.WARNING, "failed to connect {0}", ex.getLocalizedMessage());
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Opens and starts a separate connection with the same URL and certificates as start, then
     * closes it. The result is true once connect and start succeed; a failure to close still
     * counts as success. It replaces the shared factory but leaves the connection field untouched.
     */
    public boolean testConnection() {

        Connection conn;
        try {                
            String url = "ssl://" + settings.getMasterHost() + ":" + settings.getMasterSlavePort() + "?verifyHostName=false";
            LOG.log(Level.INFO, "Testing connection to primary on {0}", url);
            factory = new ActiveMQSslConnectionFactory(url);
            factory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(),
                    JMSCerts.getClientTrustManager(), new SecureRandom());
            factory.setTrustedPackages(new ArrayList<>(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));

            conn = factory.createConnection();
            conn.setExceptionListener(this);
            conn.start();
       
        } catch (Exception ex) {
            Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
         try {
            conn.close();
        } catch (JMSException ex) {
            Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
        
    }

    @Override
    public void onException(JMSException jmse) {
        // Any connection-level error stops the link without the forever flag; this method does not
        // reconnect, so another start call is needed.
        LOG.log(Level.WARNING, "On Secondary end JMS Exception {0}", jmse.getLocalizedMessage());
        stop(false);
    }

    /**
     * Synchronized so concurrent callers, such as onException and the NAME_TAKEN handler, cannot
     * both pass the isRunning check. forever is passed unchanged into the bye message.
     */
    public synchronized void stop(boolean forever) {

        if (!isRunning()) {
            return;
        }
        isRunning = false;   
        
        // bye queues behind any pending join; shutdown lets queued tasks finish while refusing new
        // ones, and awaitTermination waits up to 20 seconds for that drain before the connection
        // those tasks send on is closed.
        service.submit(()->{bye(forever);});
        service.shutdown();
        
        try {
            service.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("Slave Drained OK");
        } catch (InterruptedException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }      
       

        if (connection == null) {
            return;
        }

        LOG.info("Closing Secondary JMS connection");
        try {            
            connection.close();
            if (producer != null) {
                producer.close();
            }
            if (session != null) {
                session.close();
            }
          
        } catch (JMSException ex) {
            LOG.log(Level.WARNING, ex.getLocalizedMessage());
        } 

        // Clearing the field makes later send calls return false instead of touching the closed
        // session.
        connection = null;
        LOG.info("Closed JMS connection");
    }

    /**
     * Forwards a local session change to the primary; when getDeviceFromId finds no registration
     * for the device ID, the event is dropped.
     */
    @Subscribe
    public void handleSessionChange(SessionChangeEvent ev) {
        
        Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(ev.getDeviceId(), true);
        if (reg.isPresent()) {
            SessionChangeServerServerMessage msg = new SessionChangeServerServerMessage(settings.getUUID(), settings.getManagerName(), ev.getReason(), reg.get(), "");
            sendMessageNoReply(msg);
        }
    }

    @Override
    public boolean sendResult(BaseResult res) {
        // Results travel as raw bytes on the large queue, with a RespondToJobMessage holding the
        // device ID and this manager's UUID as the header.
        ByteBuffer bytes = res.toByteBuffer();
        RespondToJobMessage msg = new RespondToJobMessage(res.getDeviceId());
        msg.setManagerUUID(settings.getUUID());
        return sendLargeMessageNoReply(bytes, msg);
    }

    /**
     * Process message - determine if it needs to be shared with the primary
     * server
     *
     * @param base send raw message to primary
     */
    @Override
    public void processMessage(AgentMessageBase base) {

        // The listed types are handled locally and never forwarded; JOB_RESULTS is skipped because
        // sendResult ships results separately on the large queue. Every other agent message type
        // is relayed to the primary as JSON text.
        switch (base.getType()) {
            case REGISTER:
            case BYE:
            case GET_EMAIL:
            case PING:
            case PRE_REGISTER:
            case REQUEST_CLASSIFICATION_MODEL:
            case SEND_LOG:
            case SERVER_ERROR_AUDIT_LOG:
            case JOB_RESULTS: // sent large directly
                return;
            default:
                this.sendMessageNoReply(base);
        }
    }

    @Override
    public void sendMessageDirect(AgentMessageBase base) {
        // Unlike processMessage, this forwards any message type without filtering.
        sendMessageNoReply(base);
    }

    /**
     * Announces this secondary with its UUID, manager name and allocated licence, plus every
     * device registration, each rebuilt through the DeviceRegistration copy constructor before
     * being put into the message.
     */
    public void join() {
        SecondaryConfig config = new SecondaryConfig(settings.getUUID(),
                settings.getManagerName(),
                licenseManager.getAllocatedLicense());
        List<DeviceRegistration> deepcopy = new ArrayList<>();
        for (DeviceRegistration r : endpointService.getAllDevices(false)) {
            deepcopy.add(new DeviceRegistration(r));
        }
        JoinServerServerMessage msg = new JoinServerServerMessage(config, deepcopy);
        sendMessageNoReply(msg);
    }

    public void bye(boolean forever) {
        // forever is sent unchanged to the primary inside the bye message.
        var msg = new ByeServerServerMessage(settings.getUUID(), forever);
        sendMessageNoReply(msg);
    }
    
    /**
     * Relies on the buffer having an accessible backing array, since array() returns that whole
     * array whatever the buffer's position or limit.
     */
    private boolean sendLargeMessageNoReply(ByteBuffer bytes, AgentMessageBase base) {
         if (connection == null) {
            return false;
        }
        try {
            var bm = session.createBytesMessage();
            // The header message rides as JSON in the TYPE string property, so the body holds only
            // the result bytes.
            bm.setStringProperty("TYPE", MessageSerialiser.toJson(base));
            bm.writeBytes(bytes.array());
            largeProducer.send(bm);           
        } catch (JMSException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * ServerServerMessageJMSFac fills the map entries; returns false when not connected or when
     * creating or sending the message throws.
     */
    private boolean sendMessageNoReply(BaseServerServerMessage base) {
        if (connection == null) {
            return false;
        }
        try {      
            var mapMessage = session.createMapMessage();           
            ServerServerMessageJMSFac.toJMSMessage(base, mapMessage);
                                       
            producer.send(mapMessage);        
        } catch (JMSException ex) {           
             LOG.log(Level.SEVERE, "SendMessageNoReply", ex);
            return false;
        }
        return true;
    }

    /**
     * Agent messages go as JSON text rather than map entries, but on the same normal queue as
     * server-server messages.
     */
    private boolean sendMessageNoReply(AgentMessageBase base) {
        if (connection == null) {
            return false;
        }
        try {      
            var message = session.createTextMessage();
            message.setText(MessageSerialiser.toJson(base));                      
            producer.send(message);        
        } catch (JMSException ex) {           
             LOG.log(Level.SEVERE, "SendMessageNoReply", ex);
            return false;
        }
        return true;
    }
   
    @Override
    public void onMessage(Message message) {
        try {
            String messageType = message.getStringProperty("mtkey");
            // mtkey selects the decoder: mtsn for server notifications and mtss for server-server
            // messages; any other value is only logged.
            switch (messageType) {

                case "mtsn": {
                    // A message carrying this key that is not a MapMessage is ignored without a
                    // log entry.
                    if (message instanceof MapMessage) {
                        MapMessage msg = (MapMessage) message;
                        // The target device ID is read from its own map entry, apart from the JSON
                        // notification body.
                        String deviceId = msg.getString("deviceId");
                        Optional<ServerNotificationBase> opt = ServerNotificationJMSFac.fromJMSMessage(ServerNotificationJMSFac.getJsonFromMessage(message));
                        if (opt.isPresent()) {
                            routeServerNotificationMessage(opt.get(), deviceId);
                        } else {
                            LOG.warning("failed to deserialise server notification");
                        }
                    }
                    break;
                }

                case "mtss": {
                    if (message instanceof MapMessage) {
                        MapMessage msg = (MapMessage) message;
                        Optional<BaseServerServerMessage> base = ServerServerMessageJMSFac.fromJMSMessage(msg);
                        if (base.isPresent()) {
                            processServerServerMessage(base.get());
                        } else {
                            LOG.warning("failed to deserialise server server message in Secondary");
                        }
                    }
                    break;
                }
                default:
                    LOG.log(Level.WARNING, "Unknown message type sent from server {0}", message);
            }
        } catch (JMSException e) {
            LOG.log(Level.SEVERE, "onMessage", e);
        }
    }

    /**
     * Types with a local handler are dispatched here; any other type goes to the device through
     * the endpoint service's out queue.
     */
    private void routeServerNotificationMessage(ServerNotificationBase notify, String deviceId) {
        LOG.log(Level.INFO, "Receive server notification {0}", notify);
        switch (notify.getType()) {
            case JOB_AVAILABLE: {
                JobsAvailableServerMessage msg = (JobsAvailableServerMessage) notify;
                endpointService.informJobAvailable(deviceId, msg.getJobs(), msg.getUidetails());
                break;
            }

            case EMAIL_CHANGE: {
                EmailChangeServerMessage msg = (EmailChangeServerMessage) notify;
                MessageBus.getBus().post(new EmailChangeEvent(deviceId, msg.getEmail()));
                break;
            }

            case ALERT: {
                AlertServerMessage msg = (AlertServerMessage) notify;
                alertingController.alertEndpoint(deviceId, msg);
                break;
            }

            case FOLLOW_NETWORK_SHARES: {
                SetFollowNetworkSharesServerMessage msg = (SetFollowNetworkSharesServerMessage) notify;
                endpointService.setFollowNetworkShares(msg.getUser(), deviceId, msg.isFollow());
                break;
            }

            case GET_CLOUD_ITEMS:
            case GET_CLOUD_USERS: // not handled on the secondary
                break;

            case SET_CLOUD_CREDENTIALS: {
                SetCloudCredentialsServerMessage msg = (SetCloudCredentialsServerMessage) notify;
                CloudCredentials creds = msg.getCredentials();
                try {
                    // Credentials are stored as JSON together with their type, with "primary" as
                    // the first argument; a serialisation failure is logged and the notification
                    // dropped.
                    endpointService.setCloudCredentialsAndDeviceType("primary", deviceId, creds.toJSON(), creds.getType());
                } catch (JacksonException ex) {
                    Logger.getLogger(SlaveEnd.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
            }

            case OPEN_FILE: {
                OpenFileServerMessage msg = (OpenFileServerMessage) notify;
                searchResultsManager.openFile(msg.getFilepath(), msg.getLink(), deviceId, true);
                break;
            }
            default:
                endpointService.getOutQueue().sendMessage(deviceId, notify, false);
        }
    }
    
    /**
     * Handles control messages from the primary; NAME_TAKEN and LICENCE_LIMIT_REACHED both alert
     * admins and stop the link, because the primary has rejected this secondary.
     */
    private void processServerServerMessage(BaseServerServerMessage base) {
        LOG.log(Level.INFO, "Receive server server message {0}", base);
        
        switch (base.getType()) {
            case SESSION_CHANGE: { //  allow, deny, remove, update
                SessionChangeServerServerMessage msg = (SessionChangeServerServerMessage) base;
                // A reason outside these four cases changes nothing.
                switch (msg.getReason()) {
                    case ALLOW:
                        endpointService.allowAccess(msg.getUser(), msg.getDeviceReg().getDeviceId());
                        break;
                    case DENY:
                        endpointService.denyAccess(msg.getUser(), msg.getDeviceReg().getDeviceId());
                        break;
                    case REMOVED:
                        endpointService.deleteDevice(msg.getUser(), msg.getDeviceReg().getDeviceId());
                        break;
                    case UPDATED:
                        endpointService.updateDevice(msg.getDeviceReg());
                }
                break;
            }
            case USE_MASTER_LICENSE: {
                UseMasterLicenseServerServerMessage msg = (UseMasterLicenseServerServerMessage) base;
                licenseManager.setAllocations(msg.getAllocations());
                break;
            }
            
            case NAME_TAKEN: {
                NameTakenServerServerMessage msg = (NameTakenServerServerMessage) base;
                Notification n = new Notification("Secondary Configuration Error", "Name already taken " + msg.getName() + "- failed to connect ", NotificationType.ERROR);
                MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
                LOG.log(Level.WARNING, "Name already taken for secondary - {0} stopping secondary", msg.getName());
                // This stop runs on the JMS delivery thread and can block for up to 20 seconds
                // while bye drains from the executor.
                stop(false);
                break;
            }
            
            case USE_UI: {
                UseUIServerServerMessage msg = (UseUIServerServerMessage) base;
                endpointService.setPrimaryUIDetails(msg.isUse(), msg.getDetails());
                break;
            }
            
            case LICENCE_LIMIT_REACHED: {
                LicenceLimitReachedServerServerMesage msg = (LicenceLimitReachedServerServerMesage) base;
                Notification n = new Notification("Licence limit reached", "Licence limit reached for secondary managers. Licence on your primary server allows a maximum of " + msg.getMaxSecondaryAgents() + " secondary managers", NotificationType.ERROR);
                MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
                LOG.log(Level.WARNING, "License Limit. Cannot join primary as max secondary allowed in licence is  {0} stopping secondary", msg.getMaxSecondaryAgents());
                stop(false);
                break;
            }
            case GET_CLOUD_OBJECTS: {
                // The reply carries the UUID from the request rather than this manager's own
                // settings UUID.
                CloudCacheExportForPrimary messages = cloudItemsController.requestAllObjectsForPrimaryManager();
                RespondCloudItemsServerServerMessage response = new RespondCloudItemsServerServerMessage(base.getUuid(), messages);
                sendMessageNoReply(response);
                break;
            }
            default:
                LOG.log(Level.WARNING, "Unhandled server server message in slave {0}", base);
        }
    }

    /**
     * Sends a liveness message with this manager's UUID and name; when disconnected nothing is
     * sent, and the false result is discarded.
     */
    public void ping() {
        PingServerServerMessage ping = new PingServerServerMessage(settings.getUUID(), settings.getManagerName());
        sendMessageNoReply(ping);
    }
}
