package com.zenrelix.ascema.managerservice.controllers.devices;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckAtlassianPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.EmailChangeServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetAspectsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudUsersServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.NotificationType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIUrlServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetFollowNetworkSharesServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestConnectAppServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseQueryServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.QuietTimeConfiguration;
import com.zenrelix.ascema.managerdomain.web.WebAgentDiagnosticData;
import com.zenrelix.ascema.managerevents.AgentDiagnosticDataEvent;
import com.zenrelix.ascema.managerevents.CloudCredentialsChangeEvent;
import com.zenrelix.ascema.managerevents.DatabaseDriversUpdateEvent;
import com.zenrelix.ascema.managerevents.EmailChangeEvent;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.SyncFoldersEvent;
import com.zenrelix.ascema.managerpersistence.EndpointStore;
import com.zenrelix.ascema.managerpersistence.IDeviceRegistrationRepository;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.IDeviceService;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.ServerMessagesOutQueue;
import com.zenrelix.ascema.managerservice.controllers.ServerOutToDeviceListener;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.messaging.serverserver.MasterEnd;
import com.zenrelix.ascema.managerservice.messaging.serverserver.SessionChangeServerServerMessage;
import com.zenrelix.ascema.managerservice.persist.keys.KeyPairStore;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The manager's registry of agents (devices) and its way to them.
 * <p>
 * Registrations live in the {@link EndpointStore}; devices managed by a secondary manager are in
 * it too, marked as not managed on this node. Every notification to an agent goes through the
 * {@link ServerMessagesOutQueue}, which delivers it to the agent's queue here or routes it to the
 * secondary that holds the agent. A blocked agent (its registration not validated) is refused:
 * it gets no key at pre-registration, its registration gets an empty reply, and nothing is sent
 * to it.
 * <p>
 * An agent is connected while it has an enabled session here that it refreshed within the last
 * two minutes; a device on a secondary is connected when that secondary says so.
 */
@Service
public class DeviceService implements IDeviceService {

    private static final Logger LOG = Logger.getLogger(DeviceService.class.getName());

    @Autowired
    private EndpointStore endpointStore;
    @Autowired
    private IDeviceRegistrationRepository deviceRepo;
    @Autowired
    private KeyPairStore kpStore;
    // Task, job and messaging beans inject this service themselves, so the ones it calls back are
    // injected lazily.
    @Autowired
    @Lazy
    private ServerMessagesOutQueue outQueue;
    @Autowired
    @Lazy
    private TaskManager taskManager;
    @Autowired
    @Lazy
    private AuditLogService auditLog;
    @Autowired
    private LicenseManager licenseManager;
    @Autowired
    @Lazy
    private MasterEnd master;

    private final SettingsFile settings = SettingsFile.getInstance();

    /**
     * Sessions of the agents registered on this manager, by device id.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private final AgentDiagnosticsManager diagnostics = new AgentDiagnosticsManager();

    /**
     * Set by the primary manager when this manager is a secondary: whether agents here are to be
     * pointed at the primary's UI, and where that is.
     */
    private volatile boolean usePrimaryUI = false;
    private volatile ServerUIDetails primaryUIDetails = null;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Registration on the bus is what delivers events to the @Subscribe handlers below;
        // destroy undoes it.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    // ------------------------------------------------------------------ registry

    /**
     * Devices on secondaries are included; deleted ones only when includeDeleted is set.
     */
    @Override
    public Optional<DeviceRegistration> getDeviceFromId(String deviceId, boolean includeDeleted) {
        Optional<DeviceRegistration> opt = endpointStore.getDeviceRegFromId(deviceId, includeDeleted, true);
        // Connected is recomputed from sessions on every read rather than taken from the stored
        // value.
        opt.ifPresent(this::updateConnected);
        return opt;
    }

    /**
     * Every device, those on secondaries too; deleted ones only when includeDeleted is set.
     */
    public List<DeviceRegistration> getAllDevices(boolean includeDeleted) {
        List<DeviceRegistration> ret = endpointStore.getAll(true, includeDeleted);
        ret.forEach(this::updateConnected);
        return ret;
    }

    /**
     * A new list on each call, so callers may add to it. Deleted devices are left out.
     */
    public List<DeviceRegistration> getDevicesOfTypes(List<DeviceType> types) {
        List<DeviceRegistration> ret = endpointStore.getDevicesOfTypes(types, true);
        ret.forEach(this::updateConnected);
        return ret;
    }

    public List<DeviceRegistration> getDevicesOfType(DeviceType type) {
        return getDevicesOfTypes(Collections.singletonList(type));
    }

    public String getEmail(String deviceId) {
        // An unknown or deleted device gives an empty string.
        return getDeviceFromId(deviceId, false).map(DeviceRegistration::getUserEmail).orElse("");
    }

    public WebAgentDiagnosticData getAgentDiagnosticData(String deviceId) {
        return diagnostics.getData(deviceId);
    }

    /**
     * True when a saved credential (encrypted JSON) is the one some device uses, whatever its
     * display name.
     */
    public boolean deviceIsUsingCredentails(String json) {
        CloudCredentials cc = CloudCredentials.fromJSON(json);
        for (DeviceRegistration reg : getAllDevices(false)) {
            Optional<CloudCredentials> creds = reg.getExpandedCredentials();
            if (creds.isPresent() && creds.get().equalsApartFromDisplayName(cc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any of the devices (all devices when all is set) is in its quiet time now.
     */
    public boolean checkDeviceQuietNow(boolean all, List<String> deviceIds) {
        // Unknown ids are skipped, so an empty or all-unknown list gives false.
        List<DeviceRegistration> devices = new ArrayList<>();
        if (all) {
            devices = getAllDevices(false);
        } else {
            for (String id : deviceIds) {
                getDeviceFromId(id, false).ifPresent(devices::add);
            }
        }
        for (DeviceRegistration reg : devices) {
            if (reg.getExpandedQuietTime().isInQuietTimeNow()) {
                return true;
            }
        }
        return false;
    }

    public boolean setTags(String deviceId, String[] tags) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        DeviceRegistration reg = opt.get();
        reg.setTags(tags);
        endpointStore.save(reg);
        tellSecondary(reg, SessionChangeEvent.Reason.UPDATED, "");
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.UPDATED));
        return true;
    }

    public boolean setDisplayName(String deviceId, String displayName) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        opt.get().setDisplayName(displayName);
        endpointStore.save(opt.get());
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.UPDATED));
        return true;
    }

    public boolean setQuietTimes(String deviceId, QuietTimeConfiguration qt) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        // No store call is made for an unknown device.
        return opt.isPresent() && endpointStore.setQuietTimes(opt.get(), qt);
    }

    public boolean unSetQuietTimes(String deviceId) {
        return setQuietTimes(deviceId, QuietTimeConfiguration.getAllUnsetConfiguration());
    }

    /**
     * Applies a registration sent by the primary manager to this secondary's copy.
     */
    public void updateDevice(DeviceRegistration fromPrimary) {
        Optional<DeviceRegistration> opt = getDeviceFromId(fromPrimary.getDeviceId(), false);
        if (opt.isEmpty()) {
            LOG.log(Level.WARNING, "update for unknown device {0}", fromPrimary.getDeviceId());
            return;
        }
        opt.get().updateFromMaster(fromPrimary);
        endpointStore.save(opt.get());
        MessageBus.getBus().post(new SessionChangeEvent(fromPrimary.getDeviceId(), SessionChangeEvent.Reason.UPDATED));
    }

    // ------------------------------------------------------------------ allow, block, delete

    /**
     * Allowed only while the licence has room for another device of its type.
     */
    public boolean allowAccess(String user, String deviceId) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        DeviceRegistration reg = opt.get();
        // The licence is checked only when a blocked device managed here is allowed; re-allowing
        // an allowed device or one on a secondary never meets the limit.
        if (!reg.isValidated() && reg.isIsManagedOnThisNode() && !licenceHasRoomFor(reg.getDeviceType())) {
            return false;
        }
        reg.setValidated(true);
        endpointStore.save(reg);
        auditLog.deviceAllowed(user, reg);
        tellSecondary(reg, SessionChangeEvent.Reason.ALLOW, user);
        Session session = sessions.get(deviceId);
        // The session is enabled before the ALLOW event is posted, so handlers reading the device
        // already see it connected.
        if (session != null) {
            session.setEnabled(true);
        }
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ALLOW));
        // Jobs are pushed only to an agent whose session survived the block; one without a session
        // gets them when it registers.
        if (session != null) {
            // still connected from before the block, so it can take its jobs now
            informAgentOfAllJobs(deviceId);
        }
        return true;
    }

    public boolean denyAccess(String user, String deviceId) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        DeviceRegistration reg = opt.get();
        reg.setValidated(false);
        endpointStore.save(reg);
        auditLog.deviceBlocked(user, reg);
        tellSecondary(reg, SessionChangeEvent.Reason.DENY, user);
        Session session = sessions.get(deviceId);
        if (session != null) {
            session.setEnabled(false);
        }
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.DENY));
        return true;
    }

    /**
     * Marks the registration deleted and cancels the device's unfinished jobs. An agent that
     * registers again later comes back as a new device.
     */
    public boolean deleteDevice(String user, String deviceId) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        DeviceRegistration reg = opt.get();
        endpointStore.delete(reg);
        auditLog.deviceDelete(user, reg);
        tellSecondary(reg, SessionChangeEvent.Reason.REMOVED, user);
        taskManager.markUnfinishedJobsAsCancelled(deviceId);
        // The session and the listener are dropped before the REMOVED event, so nothing more is
        // delivered to the agent here.
        sessions.remove(deviceId);
        outQueue.deRegisterCallback(deviceId);
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.REMOVED));
        return true;
    }

    // ------------------------------------------------------------------ registration and sessions

    /**
     * The key exchange: returns the manager's public key for this device (made on first contact)
     * in the form the agent reads. Empty for a blocked device.
     */
    public Optional<String> preRegister(String deviceId) {
        Optional<DeviceRegistration> reg = getDeviceFromId(deviceId, false);
        // Only a known, blocked device is refused. An unknown device, or one that was deleted,
        // gets a key.
        if (reg.isPresent() && !reg.get().isValidated()) {
            LOG.log(Level.INFO, "refuse pre-registration of blocked device {0}", deviceId);
            return Optional.empty();
        }
        // The key pair is made once per device id and reused on every later pre-registration.
        Optional<KeyPair> kp = kpStore.getKeyPairForDevice(deviceId);
        if (kp.isEmpty()) {
            try {
                kp = Optional.of(MessageEncryptor.generateKeyPair());
                kpStore.saveKeyPairForDevice(deviceId, kp.get());
            } catch (GeneralSecurityException ex) {
                LOG.log(Level.SEVERE, "no key pair for " + deviceId, ex);
                return Optional.empty();
            }
        }
        return Optional.of(MessageEncryptor.publicKeyToString(kp.get().getPublic()));
    }

    /**
     * Registers the agent on this manager and opens its session, returning the new session
     * secret. A device seen for the first time (or again after being deleted) is allowed when
     * the settings allow new connections and the licence has room for its type; otherwise it is
     * kept blocked for an administrator to allow. A blocked device gets an empty result.
     */
    public Optional<String> register(DeviceDetails details) {
        String deviceId = details.getDeviceId();
        // Deleted rows are included here so an old deleted registration is found and removed
        // before the new one is built.
        Optional<DeviceRegistration> existing = endpointStore.getDeviceRegFromId(deviceId, true, true);
        DeviceRegistration reg;
        if (existing.isPresent() && !existing.get().isDeleted()) {
            // A device that is already registered keeps its validated flag; only new devices are
            // decided below.
            reg = existing.get();
            reg.updateFromAgent(details);
            // Registering here makes this manager the one that holds the device.
            reg.setManagerUUID(settings.getUUID());
            reg.setManagerName(settings.getManagerName());
            reg.setIsManagedOnThisNode(true);
        } else {
            // one row per device id: a deleted registration makes way for the new one
            existing.ifPresent(deviceRepo::delete);
            reg = new DeviceRegistration(details, settings.getUUID(), settings.getManagerName());
            boolean allowed = settings.getAllowConnectionsByDefault(true);
            // Because of the &&, the licence is not consulted, and no admin notification is
            // posted, when new connections are off by default.
            reg.setValidated(allowed && licenceHasRoomFor(reg.getDeviceType()));
            // Logged only when the licence, not the setting, blocked the device.
            if (allowed && !reg.isValidated()) {
                LOG.log(Level.WARNING, "licence limit reached, new device {0} blocked", deviceId);
            }
        }

        if (!reg.isValidated()) {
            // A blocked registration is still saved, so it is listed for an administrator to
            // allow.
            endpointStore.save(reg);
            LOG.log(Level.INFO, "refuse registration of blocked device {0} {1}",
                    new Object[]{deviceId, reg.getHostname()});
            return Optional.empty();
        }

        // Each registration makes a new random secret, replacing the previous one.
        String secret = UUID.randomUUID().toString();
        reg.setSessionSecret(secret);
        reg.setConnected(true);
        endpointStore.save(reg);
        Session session = new Session(reg.getDeviceType());
        session.setEnabled(true);
        // Replaces any older session for the device.
        sessions.put(deviceId, session);
        if (details.getDiagnostics() != null) {
            diagnostics.saveStaticData(deviceId, details.getDiagnostics());
        }
        LOG.log(Level.INFO, "registered {0}", reg);
        return Optional.of(secret);
    }

    public void registerCallback(ServerOutToDeviceListener listener, String deviceId) {
        outQueue.registerCallback(listener, deviceId);
    }

    /**
     * Refreshes the device's session. With restoreSession (a ping or results, which only a
     * registered agent sends) a session that expired is opened again, as long as the device is
     * still registered and allowed.
     *
     * @return whether the device now has a live, enabled session
     */
    public boolean markAsSeen(String deviceId, boolean restoreSession) {
        Session session = sessions.get(deviceId);
        // An existing session is refreshed even when disabled; the return value tells the caller
        // whether it is blocked.
        if (session != null) {
            session.seen();
            return session.isEnabled();
        }
        if (!restoreSession) {
            return false;
        }
        // Deleted or blocked devices never get a session back here; they must register again.
        Optional<DeviceRegistration> reg = endpointStore.getDeviceRegFromId(deviceId, false, false);
        if (reg.isEmpty() || !reg.get().isValidated()) {
            return false;
        }
        session = new Session(reg.get().getDeviceType());
        session.setEnabled(true);
        sessions.put(deviceId, session);
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ADDED));
        return true;
    }

    /**
     * The agent is leaving: its session and its queue here end.
     */
    public void bye(String deviceId) {
        outQueue.deRegisterCallback(deviceId);
        // The event is posted only when a session was really removed, so a repeated bye posts
        // nothing.
        if (sessions.remove(deviceId) != null) {
            MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.NOT_CONNECTED));
        }
    }

    /**
     * Ends the sessions of agents not heard from for two minutes (see {@link Session}).
     */
    @Scheduled(fixedDelay = 30000)
    public void removeExpiredSessions() {
        // With a 30 s fixed delay and a two-minute expiry, a session ends between about 120 s and
        // 150 s (plus run time) after it was last seen. Iterating a ConcurrentHashMap while
        // removing from it is allowed. remove(key, value) removes only the session that was
        // checked, so one replaced by a new registration meanwhile is kept.
        for (Map.Entry<String, Session> e : sessions.entrySet()) {
            if (e.getValue().isExpired() && sessions.remove(e.getKey(), e.getValue())) {
                LOG.log(Level.INFO, "session expired for {0} by {1}s", new Object[]{e.getKey(), e.getValue().expiredBy()});
                MessageBus.getBus().post(new SessionChangeEvent(e.getKey(), SessionChangeEvent.Reason.NOT_CONNECTED));
            }
        }
    }

    // ------------------------------------------------------------------ to the agents

    public ServerMessagesOutQueue getOutQueue() {
        return outQueue;
    }

    /**
     * @return true when the jobs were handed to the agent (or the secondary holding it); false
     * for an unknown, blocked or unreachable device. Jobs are not kept for later: an agent gets
     * all its jobs again when it registers.
     */
    public boolean informJobAvailable(String deviceId, List<Job> jobs, ServerUIDetails uidetails) {
        // Not saved for later: NOT_SENT gives false.
        return send(deviceId, new JobsAvailableServerMessage(jobs, uidetails), false);
    }

    /**
     * Sends the agent every job it should be running, as after it registers.
     */
    public void informAgentOfAllJobs(String deviceId) {
        List<Job> jobs = taskManager.getJobsForDevice(deviceId);
        if (!jobs.isEmpty()) {
            LOG.log(Level.INFO, "send {0} jobs to {1}", new Object[]{jobs.size(), deviceId});
            informJobAvailable(deviceId, jobs, ProxySettings.getUIDetails(deviceId));
        }
    }

    /**
     * Tells the agent where the UI is: the primary manager's UI when the primary asked for that,
     * otherwise the details given.
     */
    public void tellDeviceWhereUIIs(String deviceId, ServerUIDetails details) {
        // The volatile is read once, so the null check and the use see the same value.
        ServerUIDetails primary = primaryUIDetails;
        if (usePrimaryUI && primary != null) {
            details = new ServerUIDetails(primary, deviceId, Collections.emptyList());
        }
        send(deviceId, new ServerUIUrlServerMessage(deviceId, details), false);
    }

    /**
     * From the primary manager: whether this secondary's agents use the primary's UI. Connected
     * agents are told at once.
     */
    public void setPrimaryUIDetails(boolean use, ServerUIDetails details) {
        this.primaryUIDetails = details;
        this.usePrimaryUI = use;
        tellConnectedAgentsWhereUIIs();
    }

    /**
     * The UI settings of this manager changed: agents use them from now on and connected agents
     * are told at once.
     */
    public void useLocallySetUI() {
        this.usePrimaryUI = false;
        tellConnectedAgentsWhereUIIs();
    }

    public void getLog(String deviceId) {
        send(deviceId, new ServerNotificationBase(NotificationType.SEND_LOG), false);
    }

    /**
     * The model travels as the body of a bytes message, so only an agent connected here gets it.
     */
    public void sendClassificationModel(String deviceId, byte[] model) {
        // Not waited on, and never queued: the result of the bytes send is not looked at.
        if (isAllowed(deviceId)) {
            outQueue.sendMessageByte(deviceId, new ServerNotificationBase(NotificationType.NEW_CLASSIFICATION_MODEL), model);
        }
    }

    /**
     * Changes whether the agent also searches network shares; an agent not connected gets the
     * change when it registers.
     */
    public void setFollowNetworkShares(String user, String deviceId, boolean follow) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return;
        }
        DeviceRegistration reg = opt.get();
        boolean old = reg.isFollowNetworkShares();
        reg.setFollowNetworkShares(follow);
        endpointStore.save(reg);
        auditLog.followNetworkChange(user, reg, old);
        // Saved for later, so an agent that cannot be reached gets the setting when it registers.
        send(deviceId, new SetFollowNetworkSharesServerMessage(user, follow), true);
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.UPDATED));
    }

    /**
     * Gives the agent credentials (encrypted JSON) for the platform it is to search, which also
     * sets its device type. A change of type needs licence room for the new type. An agent not
     * connected gets the credentials when it registers.
     *
     * @return false for an unknown device, unreadable credentials or no licence room
     */
    public boolean setCloudCredentialsAndDeviceType(String user, String deviceId, String json, DeviceType type) {
        Optional<DeviceRegistration> opt = getDeviceFromId(deviceId, false);
        if (opt.isEmpty()) {
            return false;
        }
        DeviceRegistration reg = opt.get();
        CloudCredentials creds;
        try {
            // Parsed before anything is changed, so unreadable credentials leave the registration
            // untouched.
            creds = CloudCredentials.fromJSON(json);
        } catch (UncheckedIOException ex) {
            LOG.log(Level.WARNING, "unreadable credentials for {0}", deviceId);
            return false;
        }
        DeviceType oldType = reg.getDeviceType();
        // Licence room is needed only when the type changes on an allowed device managed here.
        if (oldType != type && reg.isValidated() && reg.isIsManagedOnThisNode() && !licenceHasRoomFor(type)) {
            return false;
        }
        // Read before it is overwritten, so the event carries the old credentials alongside the
        // updated registration.
        Optional<CloudCredentials> oldCreds = reg.getExpandedCredentials();
        reg.setCloudCredentials(json);
        reg.setDeviceType(type);
        endpointStore.save(reg);
        if (oldType != type) {
            auditLog.deviceRoleChange(user, reg, oldType);
        }
        // The registration stores the JSON; the agent is sent the parsed credentials.
        send(deviceId, new SetCloudCredentialsServerMessage(creds), true);
        MessageBus.getBus().post(new CloudCredentialsChangeEvent(reg, oldCreds));
        MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.UPDATED));
        return true;
    }

    /**
     * The agent tests the credentials without keeping them; the answer comes back as a
     * connection status.
     */
    public boolean testCloudCredentials(String deviceId, CloudCredentials creds) {
        return send(deviceId, new TestCloudCredentialsServerMessage(creds), false);
    }

    /**
     * Has the agent test the credentials it holds, when they are for the given platform.
     */
    public boolean checkCloudConnection(String deviceId, DeviceType type) {
        Optional<CloudCredentials> creds = getDeviceFromId(deviceId, false).flatMap(DeviceRegistration::getExpandedCredentials);
        if (creds.isEmpty() || creds.get().getType() != type) {
            return false;
        }
        return testCloudCredentials(deviceId, creds.get());
    }

    public boolean testDatabaseCredentials(String deviceId, DatabaseCredentials creds) {
        return send(deviceId, new TestDatabaseCredentialsServerMessage(creds), false);
    }

    public boolean testDatabaseQuery(String deviceId, DatabaseCredentials creds, DBQuery query, int rows) {
        return send(deviceId, new TestDatabaseQueryServerMessage(creds, query, rows), false);
    }

    public boolean testConnectAppConnection(String deviceId, ConnectAppConfiguration config) {
        return send(deviceId, new TestConnectAppServerMessage(config), false);
    }

    /**
     * Asks the connected agents of the type for the platform's users and groups.
     */
    public void getCloudUsers(DeviceType type) {
        sendToConnected(type, new GetCloudUsersServerMessage(type));
    }

    /**
     * Asks the connected Alfresco agents for their aspects.
     */
    public void getAspects() {
        sendToConnected(DeviceType.ALFRESCO, new GetAspectsServerMessage());
    }

    /**
     * @return whether a connected Alfresco agent was asked to check the path
     */
    public boolean checkAlfrescoPath(String path) {
        return sendToConnected(DeviceType.ALFRESCO, new CheckPathServerMessage(path));
    }

    /**
     * @return whether a connected Atlassian agent was asked to check the path
     */
    public boolean checkAtlassianPath(String path) {
        return sendToConnected(DeviceType.ATLASSIAN, new CheckAtlassianPathServerMessage(path));
    }

    // ------------------------------------------------------------------ events from the agents

    /**
     * An email set in the UI, by the primary manager or by the agent itself: stored, and the
     * agent told when it changed.
     */
    @Subscribe
    void handleEmailChange(EmailChangeEvent ev) {
        Optional<DeviceRegistration> opt = getDeviceFromId(ev.getDeviceId(), false);
        // An unchanged email (null included, by Objects.equals) returns early: no save and no
        // message to the agent.
        if (opt.isEmpty() || Objects.equals(opt.get().getUserEmail(), ev.getEmail())) {
            return;
        }
        opt.get().setUserEmail(ev.getEmail());
        endpointStore.save(opt.get());
        send(ev.getDeviceId(), new EmailChangeServerMessage(ev.getEmail()), true);
    }

    @Subscribe
    void handleSyncFolders(SyncFoldersEvent ev) {
        getDeviceFromId(ev.getDeviceId(), false).ifPresent(reg -> {
            reg.setSyncFolders(ev.getFolders());
            endpointStore.save(reg);
        });
    }

    @Subscribe
    void handleDatabaseDrivers(DatabaseDriversUpdateEvent ev) {
        getDeviceFromId(ev.getDeviceId(), false).ifPresent(reg -> {
            reg.setDbDrivers(ev.getDbDrivers());
            endpointStore.save(reg);
        });
    }

    @Subscribe
    void handleDiagnostics(AgentDiagnosticDataEvent ev) {
        diagnostics.saveLiveData(ev.getDeviceId(), ev.getData());
    }

    // ------------------------------------------------------------------ helpers

    private void updateConnected(DeviceRegistration reg) {
        if (reg.isIsManagedOnThisNode()) {
            Session session = sessions.get(reg.getDeviceId());
            // Sessions that have expired but not yet been swept count as not connected, as do
            // disabled ones.
            reg.setConnected(session != null && session.isEnabled() && !session.isExpired());
        } else {
            // A device held by a secondary gets its connected state from the master, not from
            // sessions here.
            reg.setConnected(master.isConnected(reg));
        }
    }

    private boolean isAllowed(String deviceId) {
        Optional<DeviceRegistration> reg = getDeviceFromId(deviceId, false);
        if (reg.isEmpty()) {
            LOG.log(Level.WARNING, "no device {0} to send to", deviceId);
            return false;
        }
        if (!reg.get().isValidated()) {
            LOG.log(Level.INFO, "device {0} is blocked, nothing sent", deviceId);
            return false;
        }
        return true;
    }

    /**
     * Sends to an allowed device and waits until the queue has dealt with it. With saveForLater
     * a device that cannot be reached now gets the notification when it registers.
     *
     * @return whether it was sent (or kept for later)
     */
    private boolean send(String deviceId, ServerNotificationBase notification, boolean saveForLater) {
        if (!isAllowed(deviceId)) {
            return false;
        }
        try {
            // get() blocks the caller until a pool thread has run the task. PENDING counts as
            // success, because the notification is queued for the next registration.
            ServerMessagesOutQueue.Status status = outQueue.sendMessage(deviceId, notification, saveForLater).get();
            if (status == ServerMessagesOutQueue.Status.NOT_SENT) {
                LOG.log(Level.INFO, "{0} not sent to {1}", new Object[]{notification, deviceId});
            }
            return status != ServerMessagesOutQueue.Status.NOT_SENT;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see it; the send reports
            // false.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, "send to " + deviceId, ex);
        }
        return false;
    }

    private boolean sendToConnected(DeviceType type, ServerNotificationBase notification) {
        boolean sent = false;
        for (DeviceRegistration reg : getDevicesOfType(type)) {
            // Connected here is the value updateConnected set when the list was read. Each send
            // waits for its own result before the next device.
            if (reg.isConnected() && send(reg.getDeviceId(), notification, false)) {
                sent = true;
            }
        }
        return sent;
    }

    private void tellConnectedAgentsWhereUIIs() {
        for (DeviceRegistration reg : getAllDevices(false)) {
            // Only agents managed here are told; those on secondaries are not.
            if (reg.isIsManagedOnThisNode() && reg.isConnected()) {
                tellDeviceWhereUIIs(reg.getDeviceId(), ProxySettings.getUIDetails(reg.getDeviceId()));
            }
        }
    }

    /**
     * A device held by a secondary manager: the change made here goes to that secondary too.
     */
    private void tellSecondary(DeviceRegistration reg, SessionChangeEvent.Reason reason, String user) {
        // Devices managed here need no forwarding.
        if (!reg.isIsManagedOnThisNode()) {
            // Saved for later when the master cannot route it now. The result is not waited on.
            outQueue.sendServerServerMessage(reg.getDeviceId(), new SessionChangeServerServerMessage(
                    settings.getUUID(), settings.getManagerName(), reason, reg, user), true);
        }
    }

    /**
     * Validated devices of a type managed here never outnumber the licence's maximum for it.
     * Admins are told when the limit stops a device.
     */
    private boolean licenceHasRoomFor(DeviceType type) {
        // A switch expression over the enum must be exhaustive, so a new DeviceType does not
        // compile until it gets a maximum here.
        int max = switch (type) {
            case ENDPOINT -> licenseManager.getMaxEndpointAgents();
            case FILESERVER -> licenseManager.getMaxFileservers();
            case ALFRESCO -> licenseManager.getMaxAlfrescoAgents();
            case O365 -> licenseManager.getMaxO365Agents();
            case GOOGLE -> licenseManager.getMaxGoogleAgents();
            case ATLASSIAN -> licenseManager.getMaxAtlassianAgents();
        };
        // Only validated devices count, so blocked ones never use up the licence. With a maximum
        // of 5 and 5 validated agents of the type, a sixth is refused.
        long used = endpointStore.getAll(false, false).stream()
                .filter(r -> r.isValidated() && r.getDeviceType() == type)
                .count();
        // A maximum of 0 means no device of the type is ever allowed.
        if (used < max) {
            return true;
        }
        // Every refusal posts its own notification, so repeated attempts notify admins each time.
        Notification n = new Notification("Licence limit reached",
                "Your licence allows " + max + " " + type.getDisplayName()
                + " agents; block or delete one before another can be allowed.",
                com.zenrelix.ascema.managerdomain.domain.NotificationType.WARNING);
        MessageBus.getBus().post(NotificationEvent.createForAdminLicenseMessage(n));
        return false;
    }
}
