/*
 * Acts as the primary's JMS server for secondaries: two consumers on the admin and large queues
 * feed onMessage, which decodes each message by its JMS type. Bytes messages (job results) and
 * text messages (agent messages) are handed to a thread pool, while map messages carrying
 * server-server traffic are handled straight away on the listener thread. Joins, pings, byes and
 * device session changes keep an in-memory set of active secondaries and their devices in step
 * with the persisted secondary records. Outgoing traffic goes to a queue named after the
 * secondary's uuid. The post-construct step must build the active set, and start must create the
 * pool, before any message arrives.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.AgentMessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.LicenseAllocation;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.SecondaryConfig;
import com.zenrelix.ascema.managerdomain.web.WebSecondaryConfig;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.ServerNameChangeEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerpersistence.EndpointStore;
import com.zenrelix.ascema.managerpersistence.ISecondaryConfigRepository;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.CloudItemsController;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.JmsServerBase;
import com.zenrelix.ascema.managerservice.messaging.LocalJMSServer;

import jakarta.annotation.PostConstruct;
import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;

/**
 * Class at the Master (Primary) for Slaves (Secondaries) to connect to
 *
 */
@Component
public class MasterEnd extends JmsServerBase {

    /**
     * Receives the decoded job results taken from bytes messages.
     */
    @Autowired
    @Lazy
    private ResultsReciever resultsReceiver;
    @Autowired
    @Lazy
    private TaskManager taskManager;
    /**
     * Applies UPDATE_JOB_STATE messages; every other agent message type goes to the base class's
     * common handler.
     */
    @Autowired
    @Lazy
    JobStateUpdater jobStateUpdater;
    @Autowired
    @Lazy
    private EndpointStore endpointStore;
    @Autowired
    private LicenseManager licenseManager;
    /**
     * Persisted secondary records, looked up by uuid as id and also by name; these outlive a
     * secondary's connection, unlike the active set.
     */
    @Autowired
    private ISecondaryConfigRepository slaveRepo;

    @Autowired
    @Lazy
    private CloudItemsController cloudItemsController;

    @Autowired
    AuditLogService auditLog;

    /**
     * Kept as fields so the listener registrations made in setupConsumers stay referenced.
     */
    private MessageConsumer consumer;
    private MessageConsumer largeConsumer;

    private static final Logger LOG = Logger.getLogger(MasterEnd.class.getName());
    private final SettingsFile settings = SettingsFile.getInstance();
    /**
     * Created in start, so nothing that submits to it may run before start.
     */
    private ThreadPoolExecutor service;

    /**
     * In-memory view of the secondaries connected now and the devices each reports; a persisted
     * record with no entry here shows as not connected.
     */
    private ActiveSlaveCollection activeSlaves;

      /**
       * Runs after field injection, so endpointStore is set when init uses it.
       */
      @PostConstruct
    public void afterPropertiesSet() throws Exception {
        init();
    }

    /**
     * Initialises objects on load up
     *
     */
    private void init() {
        activeSlaves = new ActiveSlaveCollection(endpointStore);
    }



    @Override
    public void start() {
        try {
            // Because the queue is unbounded, tasks wait in it rather than starting threads beyond
            // the four core ones. Threads are named with the masterEnd- prefix.
            service = new ThreadPoolExecutor(4, 6, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new CustomizableThreadFactory("masterEnd-"));
            // The pool exists before the server starts, because the listener begins submitting
            // work as soon as messages flow. A failure here is logged and not rethrown, so start
            // returns normally.
            super.start("ascemamaster", settings.getMasterSlavePort(), true);
        } catch (Exception ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void stop() {
        // Calling stop when not running returns early, before the pool is touched.
        if (!isRunning()) {
            return;
        }
        LOG.log(Level.INFO, "Draining messages {0}", service.getQueue().size());
        // Shutdown rejects new submissions but lets queued tasks run. The wait below is capped at
        // 20 seconds.
        service.shutdown();
        try {
            service.awaitTermination(20, TimeUnit.SECONDS);
            LOG.info("Drained OK");
        } catch (InterruptedException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The base server is stopped only after the drain, so queued tasks that send to
        // secondaries can still use its session.
        super.stop();
    }

    @Override
    public void setupConsumers() {
        try {
            // Both consumers register this object as listener, so every message on either queue
            // reaches onMessage.
            consumer = getServerInSession().createConsumer(adminQueue);
            consumer.setMessageListener(this);
            largeConsumer = getServerInSession().createConsumer(largeQueue);
            largeConsumer.setMessageListener(this);
        } catch (JMSException e) {
            LOG.warning(e.getLocalizedMessage());
        } catch (Exception ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onMessage(Message message) {
        try {
            if (message instanceof BytesMessage) {
                // Bytes messages are decoded and processed on the pool, off the listener thread.
                service.submit(() -> {
                    try {
                        processByteMessage((BytesMessage) message);
                    } catch (JMSException ex) {
                        Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            } else if (message instanceof MapMessage) {
                MapMessage mm = (MapMessage) message;
                // Only map messages whose mtkey property is mtss are handled; any other key is
                // dropped with no log. These run on the listener thread itself, not the pool.
                String messageType = mm.getStringProperty("mtkey");
                if (messageType.equals("mtss")) {
                    Optional<BaseServerServerMessage> baseOpt = ServerServerMessageJMSFac.fromJMSMessage(mm);
                    if (baseOpt.isPresent()) {
                        processServerServerMessage(baseOpt.get());
                    } else {
                        LOG.warning("Failed to deserialise server server message");
                    }
                }
            } else if (message instanceof TextMessage) {
                // The JSON is parsed here on the listener thread, and only the processing goes to
                // the pool. On a parse failure the raw text is logged and the message is dropped.
                Optional<AgentMessageBase> baseOpt = MessageSerialiser.fromJson(((TextMessage) message).getText());
                if (baseOpt.isPresent()) {
                    final AgentMessageBase base = baseOpt.get();
                    service.submit(() -> {
                        try {
                            processMessage(base);
                        } catch (JMSException ex) {
                            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                } else {
                    LOG.log(Level.WARNING, "Failed to deserialise message {0}", ((TextMessage) message).getText());
                }
            }
        } catch (JMSException ex) {
            Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Get the information for an attached slave.
     *
     * @param slavename that is attached
     *
     * @return Slave attachment information or null if no slave has that name
     */
    public WebSecondaryConfig getAttachedSlave(String slavename) {
        // The record comes from the repository by name, while the connected flag comes from the
        // in-memory active set. An unknown name gives null.
        SecondaryConfig mgr = slaveRepo.findByName(slavename);
        if (mgr != null) {
            WebSecondaryConfig wsm = new WebSecondaryConfig(mgr, licenseManager.getExpireDate());
            Optional<ActiveSlave> as = activeSlaves.getByName(mgr.getName());
            wsm.setConnected(as.isPresent());
            return wsm;
        }
        return null;
    }

    private void deleteSlaveByUUID(String uuid) {
        Optional<SecondaryConfig> mgr = slaveRepo.findById(uuid);
        if (mgr.isPresent()) {
            deleteSlave(mgr.get());
        } else {
            LOG.log(Level.INFO, "Failed to find slave to delete by uuid {0}", uuid);
        }
    }

    /**
     * Removes the persisted record and the in-memory entry, and writes an audit entry. It always
     * returns true, so deleteSlaveByName returns false only when the name is unknown.
     */
    private boolean deleteSlave(SecondaryConfig conf) {
        slaveRepo.delete(conf);
        activeSlaves.slaveLeave(conf.getUuid());
        LOG.log(Level.INFO, "Delete slave {0}", conf.getName());
        auditLog.removeSecondary(conf);
        return true;
    }

    public boolean deleteSlaveByName(String slavename) {
        SecondaryConfig mgr = slaveRepo.findByName(slavename);
        if (mgr != null) {
            return deleteSlave(mgr);
        }
        LOG.log(Level.INFO, "Failed to find slave to delete {0}", slavename);
        return false;
    }


    public List<WebSecondaryConfig> getAttachedSlaves() {
        List<WebSecondaryConfig> ret = new ArrayList<>();
        // When the server is not running the list is empty. Otherwise the record whose uuid equals
        // this server's own uuid is skipped, so the primary never lists itself.
        if (isRunning()) {
            Iterable<SecondaryConfig> all = slaveRepo.findAll();
            for (SecondaryConfig sm : all) {
                if (sm.getUuid().equals(settings.getUUID())) {
                    continue;
                }
                WebSecondaryConfig wsm = new WebSecondaryConfig(sm, licenseManager.getExpireDate());
                Optional<ActiveSlave> as = activeSlaves.getByUUID(sm.getUuid());
                wsm.setConnected(as.isPresent());
                ret.add(wsm);
            }

        }
        return ret;
    }

    /**
     * Get a list of devices registered to this slave
     *
     * @param slaveName name of the slave
     *
     * @return list of devices
     */
    public List<DeviceRegistration> getDevicesForSlave(String slaveName) {
        return activeSlaves.getAllDevicesForName(slaveName);
    }

    public boolean routeMessage(String deviceId, ServerNotificationBase base) {
        // Routing uses only the active set: false when no connected secondary has reported this
        // device.
        Optional<String> slaveUUID = activeSlaves.getSlaveUUIDforDevice(deviceId);
        if (slaveUUID.isPresent()) {
            sendMessageToSlave(slaveUUID.get(), deviceId, base);
            return true;
        }
        return false;
    }

    public boolean routeMessage(String deviceId, BaseServerServerMessage base) {
        // Unlike the notification overload, this one uses the persisted registration and its
        // manager uuid. It returns true once a registration is found, whatever the send itself
        // returns.
        Optional<DeviceRegistration> devReg = endpointStore.getDeviceRegFromId(deviceId, true, true);
        if (devReg.isPresent()) {
            // somewhere out there (on a slave)
            sendServerServerMessageToSlave(devReg.get().getManagerUUID(), base, false);
            return true;
        }
        return false;
    }

    public Optional<DeviceRegistration> getDevice(String deviceId) {
        // Linear scan across every active secondary's device list; the first matching device id is
        // returned.
        for (String uuid : activeSlaves.getAllSlaveUUIDs()) {
            List<DeviceRegistration> list = activeSlaves.getDevicesByUUID(uuid);
            if (list != null) {
                for (DeviceRegistration dr : list) {
                    if (dr.getDeviceId().equals(deviceId)) {
                        return Optional.of(dr);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public void checkSlaveConnections() {
        activeSlaves.removeExpiredSlaveSessions();
    }

    public void tellSlavesToUseMasterUI() {
        // Built and sent on the pool. It carries the primary's UI setting and UI details for an
        // empty device id, and goes to each active secondary with the active check on.
        service.submit(() -> {
            UseUIServerServerMessage msg = new UseUIServerServerMessage(settings.getPrimaryIsMainUI(), ProxySettings.getUIDetails(""));
            activeSlaves.getAllSlaveUUIDs().forEach(uuid -> {
                sendServerServerMessageToSlave(uuid, msg, false);
            });
        });
    }

    public void processByteMessage(BytesMessage bytesMessage) throws JMSException {
        // The TYPE property holds the JSON of the base message, and the body holds the serialised
        // result.
        String basestr = bytesMessage.getStringProperty("TYPE");
        Optional<AgentMessageBase> baseOpt = MessageSerialiser.fromJson(basestr);
        if (!baseOpt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to deserialise basemessage in bytemessage {0}", basestr);
            return;
        }
        AgentMessageBase base = baseOpt.get();
        switch (base.getType()) {
            case JOB_RESULTS:
                // The whole body is read into one array sized from the reported body length before
                // being turned into a result.
                byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
                bytesMessage.readBytes(bytes);
                BaseResult result = BaseResult.fromByteArray(bytes);
                resultsReceiver.addResult(result);
                break;

            default:
                LOG.log(Level.WARNING, "Unknown byte message type {0}", base.getType());
        }
    }

    private void processServerServerMessage(BaseServerServerMessage base) {
        switch (base.getType()) {
            case SESSION_CHANGE:
                // The cast relies on the SESSION_CHANGE type always arriving as a session change
                // message.
                SessionChangeServerServerMessage sessionMsg = (SessionChangeServerServerMessage) base;
                switch (sessionMsg.getReason()) {
                    case ADDED:
                        addDevice(sessionMsg);
                        break;
                    case REMOVED:
                        removeDevice(sessionMsg);
                        break;
                    // These four reasons all go to updateDevice, which passes the real reason to
                    // the active set but posts the event as UPDATED.
                    case NOT_CONNECTED:
                    case UPDATED:
                    case ALLOW:
                    case DENY:
                        updateDevice(sessionMsg);
                        break;
                    default:
                        LOG.log(Level.WARNING, "Unknown server server message {0}", base);
                }
                break;
            case SLAVE_JOIN:
                JoinServerServerMessage slMsg = (JoinServerServerMessage) base;
                processJoin(slMsg);
                break;
            case SLAVE_BYE: {
                ByeServerServerMessage msg = (ByeServerServerMessage) base;
                // A forever bye deletes the persisted record as well. Otherwise the secondary only
                // leaves the active set, and its record and licence allocation stay for a later
                // join.
                if (msg.isForever()) {
                    deleteSlaveByUUID(base.getUuid());
                } else {
                    activeSlaves.slaveLeave(base.getUuid());
                }
                LOG.log(Level.INFO, "Secondary leaves: {0} forever={1}", new Object[]{base.getUuid(), msg.isForever()});
                break;
            }
            case PING:
                PingServerServerMessage ping = (PingServerServerMessage) base;
                processPing(ping);
                break;
            case RESPOND_CLOUD_OBJECTS:
                RespondCloudItemsServerServerMessage resp = (RespondCloudItemsServerServerMessage) base;
                cloudItemsController.updatePrimaryCacheFromSecondary(resp.getEx());
                break;

            // Any other server-server type is ignored without logging.
            default:
        }
    }

    private void processPing(PingServerServerMessage ping) {
        // If the name is taken by another uuid, the ping is dropped and the secondary is not
        // marked as seen.
        if (!checkForExistingName(ping.getName(), ping.getUuid())) {
            return;
        }
        // Marking the secondary as seen refreshes its session, so removeExpiredSlaveSessions keeps
        // it.
        activeSlaves.seenSlave(ping.getUuid());
        Optional<ActiveSlave> slaveOpt = activeSlaves.getByUUID(ping.getUuid());
        if (slaveOpt.isPresent()) {
            ActiveSlave as = slaveOpt.get();
            // A changed name posts the new name first and the old name second, then updates only
            // the in-memory entry; the persisted record is not renamed here.
            if (!as.getName().equals(ping.getName())) {
                MessageBus.getBus().post(new ServerNameChangeEvent(ping.getName(), as.getName()));

                as.setName(ping.getName());
            }
        }
    }

    /**
     * Returns true if New Name is OK to use
     *
     * @param name name the secondary wants to use
     * @param uuid uuid of the secondary
     * @return true if the name is free or already belongs to this secondary
     */
    private boolean checkForExistingName(final String name, String uuid) {
        // A name is taken only when another uuid owns it; for example, a secondary rejoining with
        // its own current name passes. On refusal, admins are notified and the secondary is told
        // the name is taken.
        SecondaryConfig byName = slaveRepo.findByName(name);
        if (byName != null && !byName.getUuid().equals(uuid)) {
            LOG.log(Level.WARNING, "Secondary tries to attach with already taken name {0}", name);
            Notification n = new Notification("Secondary Configuration Error", "A secondary server tried to attach with the already taken name " + name, NotificationType.ERROR);
            MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
            sendNameTakenMessageToSlave(uuid, name);
            return false;
        }
        return true;
    }

    /**
     * Check to see if a slave is already connected with a different name
     *
     * @param msg join message from the slave
     */
    private void checkForRename(JoinServerServerMessage msg) {
        // Runs only when a record already exists for this uuid. The stored name is overwritten and
        // saved, and the active entry is found by the old name so it can be renamed too.
        SecondaryConfig fromSlave = msg.getConfig();
        Optional<SecondaryConfig> oursOpt = slaveRepo.findById(fromSlave.getUuid());
        if (oursOpt.isPresent()) {
            SecondaryConfig ours = oursOpt.get();
            if (!ours.getName().equals(fromSlave.getName())) {
                String old = ours.getName();
                ours.setName(fromSlave.getName());
                slaveRepo.save(ours);
                Optional<ActiveSlave> as = activeSlaves.getByName(old);
                if (as.isPresent()) {
                    as.get().setName(fromSlave.getName());
                }
                MessageBus.getBus().post(new ServerNameChangeEvent(fromSlave.getName(), old));
            }
        }
    }

    private boolean canAddSlave(String uuid) {
        // The count of active secondaries is compared with the licence maximum; for example, with
        // a maximum of 2 and 2 active, a further join is refused and both admins and the secondary
        // are told.
        int maxSecondaryAgents = licenseManager.getMaxSecondaryManagers();
        int allocatedSecondaryManagers = activeSlaves.getSize();
        if (allocatedSecondaryManagers >= maxSecondaryAgents) {
            LOG.log(Level.WARNING, "Cannot add more secondary manager. Maximum secodary managers allowed in licence is {0}", maxSecondaryAgents);
            Notification n = new Notification("Licence limit reached", "Licence limit reached for secondary managers. You have more number of secondary managers trying to connect but your licence allows a maximum of " + maxSecondaryAgents + " secondary managers. You can view details of your licence under Administration Menu. Contact sales to increase your licence quota.", NotificationType.ERROR);
            MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
            sendLicenceLimitReachedMessageToSlave(uuid, maxSecondaryAgents);
            return false;
        }
        return true;

    }

    private void processJoin(JoinServerServerMessage slMsg) {
        // The order matters: licence check, then name check, and the rename happens before
        // slaveJoin so the active entry and record already carry the new name.
        if (!canAddSlave(slMsg.getUuid())) {
            return;
        }
        if (!checkForExistingName(slMsg.getConfig().getName(), slMsg.getUuid())) {
            return;
        }
        checkForRename(slMsg);
        SecondaryConfig fromSlave = slMsg.getConfig();
        activeSlaves.slaveJoin(fromSlave.getUuid(), slMsg.getConfig().getName());
        Optional<SecondaryConfig> oursOpt = slaveRepo.findById(fromSlave.getUuid());
        // A record, licence allocation and audit entry are created only on a secondary's first
        // join; later joins keep the stored allocation.
        if (!oursOpt.isPresent()) {
            SecondaryConfig ours = slaveRepo.save(
                    new SecondaryConfig(fromSlave.getUuid(), fromSlave.getName(), new LicenseAllocation(licenseManager.getExpireDate())));
            LOG.log(Level.INFO, "Send License allocations to {0}", fromSlave.getName());
            String id = fromSlave.getUuid();

            allocateLicense(id, ours.getAllocation());
            auditLog.addSecondary(ours);
        }
        // The devices listed in the join replace whatever the active set held for this uuid.
        activeSlaves.putDevicesByUUID(slMsg.getUuid(), new HashSet<>(slMsg.getDevs()));
        // The active check is skipped, so the request for cloud items is sent to the secondary's
        // queue without looking at the active set.
        sendServerServerMessageToSlave(slMsg.getUuid(), new RequestAllCloudItemsServerServerMessage(settings.getUUID()), true);
        LOG.log(Level.INFO, "Secondary joins: {0}", fromSlave.getName());
    }

    private void addDevice(SessionChangeServerServerMessage msg) {
        // The device is recorded under its secondary before the event is posted, so listeners see
        // it as attached.
        activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), SessionChangeEvent.Reason.ADDED);
        String deviceId = msg.getDeviceReg().getDeviceId();
        LOG.log(Level.INFO, "device attached to slave {0} {1}", new Object[]{msg.getSlaveName(), msg.getDeviceReg().getHostname()});
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ADDED));
        // new device added and is validated - send available jobs if have any
        if (msg.getDeviceReg().isValidated()) {
            List<Job> jobs = taskManager.getJobsForDevice(deviceId);
            if (jobs != null && !jobs.isEmpty()) {
                LOG.log(Level.INFO, "send {0} jobs to remote device {1}",
                        new Object[]{jobs.size(), msg.getDeviceReg().getDeviceDescription()});
                service.submit(() -> {
                    ServerUIDetails details = ProxySettings.getUIDetails(deviceId);
                    sendMessageToSlave(msg.getUuid(), deviceId, new JobsAvailableServerMessage(jobs, details));
                });
            }
        }
    }

    private void removeDevice(SessionChangeServerServerMessage msg) {
        LOG.log(Level.INFO, "device removed from slave {0} {1}", new Object[]{msg.getSlaveName(), msg.getDeviceReg().getHostname()});
        // The reason from the message goes to the active set, while the event always says REMOVED.
        activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), msg.getReason());
        MessageBus.getBus().post(new SessionChangeEvent(msg.getDeviceReg().getDeviceId(), SessionChangeEvent.Reason.REMOVED));
    }


    private void updateDevice(SessionChangeServerServerMessage msg) {
        activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), msg.getReason());
        MessageBus.getBus().post(new SessionChangeEvent(msg.getDeviceReg().getDeviceId(), SessionChangeEvent.Reason.UPDATED));
    }

    private void processMessage(AgentMessageBase base) throws JMSException {
        // Only job state updates are handled here; every other agent message type falls through to
        // the base class's common processing.
        switch (base.getType()) {
            case UPDATE_JOB_STATE:
                UpdateJobStateMessage jobStateMsg = (UpdateJobStateMessage) base;
                jobStateUpdater.updateJobState(jobStateMsg.getTaskInstanceId(), jobStateMsg.getDeviceId(), jobStateMsg.getState(),
                        jobStateMsg.getProgress(), jobStateMsg.getReason(), jobStateMsg.getActionResult());
                break;
            default:
                processMessageCommon(base);
        }
    }

    public void allocateLicense(String slaveUUID, LicenseAllocation allocations) {
        final String uuid = SettingsFile.getInstance().getUUID();
        // When the target uuid is this server's own, the allocation is applied to the local
        // licence manager and nothing is sent.
        if (slaveUUID.equals(uuid)) {
            licenseManager.setAllocations(allocations);
            return;
        }

        // On the pool, the allocation is saved onto the secondary's record if one exists, and the
        // message is still sent when there is no record. That send checks that the secondary is
        // active.
        service.submit(() -> {
            Optional<SecondaryConfig> smOpt = slaveRepo.findById(slaveUUID);
            if (smOpt.isPresent()) {
                SecondaryConfig sm = smOpt.get();
                sm.setAllocation(allocations);
                slaveRepo.save(sm);
            }
            UseMasterLicenseServerServerMessage msg = new UseMasterLicenseServerServerMessage(allocations);
            sendServerServerMessageToSlave(slaveUUID, msg, false);
        });
    }

    private void sendNameTakenMessageToSlave(String slaveUUID, final String name) {
        // Sent with the active check skipped, so it reaches a secondary that was refused before
        // joining the active set.
        service.submit(() -> {
            NameTakenServerServerMessage msg = new NameTakenServerServerMessage(name);
            sendServerServerMessageToSlave(slaveUUID, msg, true);
        });
    }

    private void sendLicenceLimitReachedMessageToSlave(String slaveUUID, int maxSecondaryAgents) {
        // Sent with the active check skipped, because a secondary refused by canAddSlave has not
        // been added to the active set.
        service.submit(() -> {
            LicenceLimitReachedServerServerMesage msg = new LicenceLimitReachedServerServerMesage(maxSecondaryAgents);
            sendServerServerMessageToSlave(slaveUUID, msg, true);
        });
    }

    private boolean sendServerServerMessageToSlave(String slaveUUID, BaseServerServerMessage base, boolean skipactivecheck) {
        try {
            // Each secondary listens on a queue named by its uuid. With the check on, an inactive
            // uuid returns false without sending, and JMS errors are logged and give false.
            Destination outQueue = getServerInSession().createQueue(slaveUUID);
            if (!skipactivecheck) {
                if (!activeSlaves.getByUUID(slaveUUID).isPresent()) {
                    LOG.log(Level.WARNING, "Secondary {0} not connected", slaveUUID);
                    return false;
                }
            }
            sendMessageFromAnyThread(outQueue, base);
            return true;
        } catch (JMSException ex) {
            Logger.getLogger(MasterEnd.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private boolean sendMessageToSlave(String slaveUUID, String deviceId, ServerNotificationBase base) {
        try {
            Destination outQueue = getServerInSession().createQueue(slaveUUID);
            // This path always requires the secondary to be active. It sends through the
            // master-slave variant, which also carries the target device id.
            if (!activeSlaves.getByUUID(slaveUUID).isPresent()) {
                LOG.log(Level.WARNING, "Secondary {0} not connected", slaveUUID);
                return false;
            }
            sendMessageFromAnyThreadMasterSlave(outQueue, deviceId, base);
            return true;
        } catch (JMSException ex) {
            Logger.getLogger(MasterEnd.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Whether the device is connected through one of the active slaves.
     * @param d device registration
     * @return true if connected
     */
    public boolean isConnected(DeviceRegistration d) {
        return activeSlaves.isConnected(d);
    }
}
