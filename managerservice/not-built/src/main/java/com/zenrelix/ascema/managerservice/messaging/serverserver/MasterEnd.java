/*
 * Acts as the primary end of a primary/secondary server link, taking messages from secondary
 * servers on two queues and sending replies to a queue named after each secondary's UUID.
 * onMessage sorts traffic by JMS type: byte messages carry job results, map messages tagged "mtss"
 * carry join, bye, ping and session-change control messages, and text messages carry JSON device
 * messages that become bus events. An in-memory ActiveSlaveCollection tracks which secondaries and
 * devices are live, and the repository holds each secondary's lasting record and licence
 * allocation. A join is refused when the licence count is used up or the name is taken. Most
 * outbound sends and heavier work run on a small thread pool.
 */
package com.zenrelix.ascema.managerservice.messaging.serverserver;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudUsersAndGroupsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DatabaseTestQueryResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DeviceCapabilitesMessage;
import com.zenrelix.ascema.endpointcommon.messages.MessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MultipleConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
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
import com.zenrelix.ascema.managerevents.ServerNameChangeEvent;
import com.zenrelix.ascema.managerevents.SessionChangeEvent;
import com.zenrelix.ascema.managerevents.UpdateDeviceCapabilitiesEvent;
import com.zenrelix.ascema.managerpersistence.EndpointStore;
import com.zenrelix.ascema.managerpersistence.ISecondaryConfigRepository;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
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

@Component
public class MasterEnd extends JmsServerBase {
	
	/**
	 * Injected lazily, as are the next three fields, so these beans are resolved on first use
	 * rather than at construction.
	 */
	@Autowired
	@Lazy
	private ResultsReciever resultsReceiver;
	@Autowired
	@Lazy
	private TaskManager taskManager;
	
	@Autowired
	@Lazy
	JobStateUpdater jobStateUpdater;

	@Autowired
	@Lazy
	private EndpointStore endpointStore;
	@Autowired
	private LicenseManager licenseManager;
	
	@Autowired
	private ISecondaryConfigRepository slaveRepo;
	
	@Autowired
	AuditLogService auditLog;
	
	/**
	 * Listener on the admin queue; set up in setupConsumers.
	 */
	private MessageConsumer consumer;
	
	/**
	 * Listener on the large-message queue; it shares onMessage with the admin consumer.
	 */
	private MessageConsumer largeConsumer;
	private static final Logger LOG = Logger.getLogger(MasterEnd.class.getName());
	/**
	 * Process-wide settings singleton, read for this server's UUID, the link port and the UI mode.
	 */
	private final SettingsFile settings = SettingsFile.getInstance();
	
	// Executor used to process incoming messages
	private ThreadPoolExecutor service;
	/**
	 * Live view of connected secondaries and their devices; built in init and shared by every
	 * handler and pool task.
	 */
	private ActiveSlaveCollection activeSlaves;

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		init();
	}
	
	/**
	 * Runs after injection, so the collection receives the lazily injected endpoint store.
	 */
	private void init(){
		activeSlaves = new ActiveSlaveCollection(endpointStore);
	}
	
	@Override
	public void start(){
		try {
			// Four core threads with an unbounded queue; because the queue never fills, the pool
			// stays at its core size and extra tasks wait in order. The pool is created before the
			// server starts, so it exists before any listener can submit work.
			service = new ThreadPoolExecutor(4, 6, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),new CustomizableThreadFactory("masterEnd-"));
			super.start("ascemamaster", settings.getMasterSlavePort(), true);
			
		} catch (Exception ex) {
			Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
	
	@Override
	public void stop() {
		// Skips draining when the base reports it is not running.
		if (!isRunning()) {
			return;
		}
		// shutdown lets queued tasks finish while refusing new ones; up to twenty seconds are
		// allowed before the base server is stopped anyway.
		LOG.log(Level.INFO, "Draining messages {0}", service.getQueue().size());
		service.shutdown();
		try {
			service.awaitTermination(20, TimeUnit.SECONDS);
			LOG.info("Drained OK");
			
		} catch (InterruptedException ex) {
			Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Reached even if the wait was interrupted or timed out, so the JMS side always stops.
		super.stop();
	}
	
	@Override
	public void setupConsumers(){
		try {
			// Both consumers deliver into this same object, so the admin and large queues share
			// one dispatch path.
			consumer = getServerInSession().createConsumer(adminQueue);
			consumer.setMessageListener(this);
			largeConsumer = getServerInSession().createConsumer(largeQueue);
			largeConsumer.setMessageListener(this);
		} catch (JMSException e) {
			LOG.warning(e.getLocalizedMessage());
		} catch (Exception ex){
			Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@Override
	public void onMessage(final Message message) {
		try {
			// Byte and text messages are handed to the pool; map (control) messages are handled
			// directly in this listener call.
			if (message instanceof BytesMessage) {
				service.submit(() -> {
					try {
						processByteMessage((BytesMessage) message);
					} catch (JMSException ex1) {
						Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex1);
					}
				});
			} else if (message instanceof MapMessage) {
				MapMessage mm = (MapMessage) message;
				String messageType = mm.getStringProperty("mtkey");
				// Map messages without the "mtss" type are ignored silently.
				if (messageType.equals("mtss")) {
					Optional<BaseServerServerMessage> baseOpt = ServerServerMessageJMSFac.fromJMSMessage(mm);
					
					if (baseOpt.isPresent()) {
						processServerServerMessage(baseOpt.get());
					} else {
						LOG.warning("Failed to deserialise server server message");
					}
				}

			} else if (message instanceof TextMessage) {
				// JSON is parsed on the listener thread, so a message that cannot be parsed is
				// logged here and never queued.
				Optional<MessageBase> baseOpt = MessageSerialiser.fromJson(((TextMessage) message).getText());
				if (baseOpt.isPresent()) {
					MessageBase base = baseOpt.get();
					service.submit(() -> {
						try {
							processMessage(base);
						} catch (JMSException ex1) {
							Logger.getLogger(LocalJMSServer.class.getName()).log(Level.SEVERE, null, ex1);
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
	 * Returns null when no stored record has this name; the connected flag comes from a live
	 * lookup by name.
	 */
	public WebSecondaryConfig getAttachedSlave(String slavename) {
		SecondaryConfig mgr = slaveRepo.findByName(slavename);
		if (mgr != null) {
			WebSecondaryConfig wsm = new WebSecondaryConfig(mgr, licenseManager.getExpireDate());
			Optional<ActiveSlave> as = activeSlaves.getByName(mgr.getName());
			wsm.setConnected(as.isPresent());
			return wsm;
		}
		return null;
	}
	
	/**
	 * Used for a permanent bye; an unknown UUID is only logged.
	 */
	private void deleteSlaveByUUID(String uuid) {
		Optional<SecondaryConfig> mgr = slaveRepo.findById(uuid);
		if (mgr.isPresent()) {
			this.deleteSlave(mgr.get());
		} else {
			LOG.log(Level.INFO, "Failed to find slave to delete by uuid {0}", uuid);
		}
	}
	
	/**
	 * Drops the stored record, removes the live entry and writes an audit entry; always reports
	 * true.
	 */
	private boolean deleteSlave(SecondaryConfig conf) {
		slaveRepo.delete(conf);
		activeSlaves.slaveLeave(conf.getUuid());
		LOG.log(Level.INFO, "Delete slave {0}", conf.getName());
		auditLog.removeSecondary(conf);
		return true;
	}

	/**
	 * Returns false, after logging, when the name has no stored record.
	 */
	public boolean deleteSlaveByName(String slavename) {
		SecondaryConfig mgr = slaveRepo.findByName(slavename);
		if (mgr != null) {
			return this.deleteSlave(mgr);
		}
		LOG.log(Level.INFO, "Failed to find slave to delete {0}", slavename);
		return false;
	}
	
	/**
	 * Gives an empty list while the server is not running. Each stored record except this server's
	 * own UUID is returned with a connected flag taken from the live collection.
	 */
	public List<WebSecondaryConfig> getAttachedSlaves() {
		List<WebSecondaryConfig> ret = new ArrayList<>();
		if (isRunning()) {
			Iterable<SecondaryConfig> all = slaveRepo.findAll();
			for (SecondaryConfig sm : all) {
				if (sm.getUuid().equals(settings.getUUID())) {
					continue; //This is ourselves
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
	 * Lists only devices held in memory for a live secondary with this name.
	 */
	public List<DeviceRegistration> getDevicesForSlave(String slaveName) {
		return activeSlaves.getAllDevicesForName(slaveName);
	}
	
	/**
	 * Finds the owning secondary from the in-memory device map; true means a secondary was found,
	 * and the send's own result is not passed back.
	 */
	public boolean routeMessage(String deviceId, ServerNotificationBase base) {
		Optional<String> slaveUUID = activeSlaves.getSlaveUUIDforDevice(deviceId);
		if (slaveUUID.isPresent()) {
			sendMessageToSlave(slaveUUID.get(), deviceId, base);
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the owner through the endpoint store rather than the live map, then sends to the
	 * registration's manager UUID; the send still needs that secondary to be active.
	 */
	public boolean routeMessage(String deviceId, BaseServerServerMessage base) {
		Optional<DeviceRegistration> devReg = endpointStore.getDeviceRegFromId(deviceId, true, true);
		if (devReg.isPresent()) {
			sendServerServerMessageToSlave(devReg.get().getManagerUUID(), base, false);
			return true;
		}
		return false;
	}
	
	/**
	 * Scans every device of every live secondary in turn and returns the first ID match; a null
	 * device list is skipped.
	 */
	public Optional<DeviceRegistration> getDevice(String deviceId) {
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
	
	/**
	 * Builds one message, holding the main-UI setting and UI details for an empty device ID, and
	 * sends it to each live secondary on the pool.
	 */
	public void tellSlavesToUseMasterUI() {
		this.service.submit(() -> {
			UseUIServerServerMessage msg = new UseUIServerServerMessage(settings.getPrimaryIsMainUI(), ProxySettings.getUIDetails(""));
			activeSlaves.getAllSlaveUUIDs().forEach((uuid) -> {
				sendServerServerMessageToSlave(uuid, msg, false);
			});
		});
	}
	
	/**
	 * The TYPE property carries a JSON message header saying what the body is; only JOB_RESULTS is
	 * understood, with the whole body read as a serialised result.
	 */
	public void processByteMessage(BytesMessage bytesMessage) throws JMSException {
		String basestr = bytesMessage.getStringProperty("TYPE");
		Optional<MessageBase> baseOpt = MessageSerialiser.fromJson(basestr);
		if (!baseOpt.isPresent()) {
			LOG.log(Level.WARNING, "Failed to deserialise basemessage in bytemessage {0}", basestr);
			return;
		}
		MessageBase base = baseOpt.get();
		switch (base.getType()) {
			case JOB_RESULTS:
				// The body length is narrowed to int, so the buffer matches the body exactly for
				// bodies that fit in an int.
				byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(bytes);
				BaseResult result = BaseResult.fromByteArray(bytes);
				this.resultsReceiver.addResult(result);
				break;
			default:
				LOG.log(Level.WARNING, "Unknown byte message type {0}", base.getType());
				break;
		}
	}
	
	// processing incoming messages to the master
	private void processServerServerMessage(BaseServerServerMessage base) {
		switch (base.getType()) {
			case SESSION_CHANGE:
				SessionChangeServerServerMessage sessionChangeMsg = (SessionChangeServerServerMessage) base;
				// ALLOW, DENY, NOT_CONNECTED and UPDATED all go through the same update path.
				switch (sessionChangeMsg.getReason()) {
					case REMOVED:
						removeDevice(sessionChangeMsg);
						break;
					case ADDED:
						addDevice(sessionChangeMsg);
						break;
					case ALLOW:
					case DENY:
					case NOT_CONNECTED:
					case UPDATED:
						updateDevice(sessionChangeMsg);
						break;
					default:
						LOG.log(Level.WARNING, "Unknown server server message {0}", base);
						break;
				}
				break;
			case SLAVE_JOIN:
				JoinServerServerMessage slMsg = (JoinServerServerMessage) base;
				this.processJoin(slMsg);
				break;
			case SLAVE_BYE:
				ByeServerServerMessage byeMsg = (ByeServerServerMessage) base;
				// A forever bye deletes the stored record as well; otherwise only the live entry
				// is removed, so the record and its licence allocation remain for a later rejoin.
				if (byeMsg.isForever()) {
					this.deleteSlaveByUUID(base.getUuid());
				} else {
					activeSlaves.slaveLeave(base.getUuid());
				}
				LOG.log(Level.INFO, "Secondary leaves: {0} forever={1}", new Object[]{base.getUuid(), byeMsg.isForever()});
				break;
			case PING:
				PingServerServerMessage ping = (PingServerServerMessage) base;
				processPing(ping);
				break;
		}
	}

	/**
	 * A ping whose name belongs to another UUID is refused before it can refresh the secondary's
	 * live state. A name change updates only the live entry, not the stored record; for example,
	 * live name "east" and ping name "east2" posts an event with ("east2", "east") and the entry
	 * becomes "east2".
	 */
	private void processPing(PingServerServerMessage ping) {
		if (!this.checkForExistingName(ping.getName(), ping.getUuid())) {
			return;
		}
		this.activeSlaves.seenSlave(ping.getUuid());
		Optional<ActiveSlave> slaveOpt = this.activeSlaves.getByUUID(ping.getUuid());
		if (slaveOpt.isPresent()) {
			ActiveSlave as = slaveOpt.get();
			if (!as.getName().equals(ping.getName())) {
				//Post an event to notify listeners (like the UI) of name change
				MessageBus.getBus().post(new ServerNameChangeEvent(ping.getName(), as.getName()));
				as.setName(ping.getName());
			}
		}
	}
	
	/**
	 * Returns true when the name is free or already held by this UUID. Otherwise admins are
	 * notified and the secondary is told the name is taken, with the active check skipped because
	 * a refused sender may not be live.
	 */
	private boolean checkForExistingName(String name, String uuid) {
		//Check for duplicate names
		SecondaryConfig byName = this.slaveRepo.findByName(name);
		if (byName != null) {
			if (!byName.getUuid().equals(uuid)) {
				//It is a different one, error
				LOG.log(Level.WARNING, "Secondary tries to attach with already taken name {0}", name);
				Notification n = new Notification("Secondary Configuration Error", "A secondary server tried to attach with the already taken name " + name, NotificationType.ERROR);
				MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
				this.sendNameTakenMessageToSlave(uuid, name);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Renames by UUID: the stored record and the live entry found under the old name both take the
	 * secondary's new name, and an event with (new, old) is posted.
	 */
	private void checkForRename(JoinServerServerMessage msg) {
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
				//Post an event to notify listeners (like the UI) of name change
				MessageBus.getBus().post(new ServerNameChangeEvent(fromSlave.getName(), old));
			}
		}
	}
	
	/**
	 * Compares the live count with the licence maximum; for example, with a maximum of 2 and two
	 * live secondaries, a third join is refused and that secondary is told the limit.
	 */
	private boolean canAddSlave(String uuid) {
		int maxSecondaryAgents = this.licenseManager.getMaxSecondaryManagers();
		int allocatedSecondaryManagers = this.activeSlaves.getSize();
		if (allocatedSecondaryManagers >= maxSecondaryAgents) {
			LOG.log(Level.WARNING, "Cannot add more secondary manager. Maximum secodary managers allowed in licence is {0}", maxSecondaryAgents);
			Notification n = new Notification("Licence limit reached", "Licence limit reached for secondary managers. You have more number of secondary managers trying to connect but your licence allows a maximum of " + maxSecondaryAgents + " secondary managers. You can view details of your licence under Administration Menu. Contact sales to increase your licence quota.", NotificationType.ERROR);
			MessageBus.getBus().post(NotificationEvent.createForAdmins(n));
			this.sendLicenceLimitReachedMessageToSlave(uuid, maxSecondaryAgents);
			return false;
		}
		return true;
	}
	
	/**
	 * The licence check runs first, then the name check, so a refused join changes neither the
	 * live set nor the store.
	 */
	private void processJoin(JoinServerServerMessage msg) {
		if (!this.canAddSlave(msg.getUuid())) {
			return;
		}
		
		if (!this.checkForExistingName(msg.getConfig().getName(), msg.getUuid())) {
			return;
		}
		
		// The rename runs after the license and name checks, so a refused join renames nothing.
		this.checkForRename(msg);
		
		// Check if this slave is known
		SecondaryConfig fromSlave = msg.getConfig();
		// Marked live before the store lookup, so the allocateLicense send below passes its active
		// check.
		this.activeSlaves.slaveJoin(fromSlave.getUuid(), msg.getConfig().getName());
		
		Optional<SecondaryConfig> oursOpt = slaveRepo.findById(fromSlave.getUuid());
		// Only a secondary with no stored record gets a new record, a fresh allocation set from
		// the licence expiry date, the allocation send and an audit entry; a known secondary keeps
		// its allocation.
		if (!oursOpt.isPresent()) {
			SecondaryConfig ours = slaveRepo.save(new SecondaryConfig(fromSlave.getUuid(), fromSlave.getName(), new LicenseAllocation(licenseManager.getExpireDate())));
			LOG.log(Level.INFO, "Send License allocations to {0}", fromSlave.getName());
			String id = fromSlave.getUuid();
			
			this.allocateLicense(id, ours.getAllocation());
			auditLog.addSecondary(ours);
		} 
				
		// Save devices
		activeSlaves.putDevicesByUUID(msg.getUuid(), new HashSet<>(msg.getDevs()));
		LOG.log(Level.INFO, "Secondary joins: {0}", fromSlave.getName());
	}
	
	/**
	 * Records the device and posts ADDED; pending jobs are sent only when the registration is
	 * validated, through the pool, addressed to the reporting secondary's UUID.
	 */
	private void addDevice(SessionChangeServerServerMessage msg) {
		activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), SessionChangeEvent.Reason.ADDED);
		String deviceId = msg.getDeviceReg().getDeviceId();
		LOG.log(Level.INFO, "device attached to slave {0} {1}", new Object[]{msg.getSlaveName(), msg.getDeviceReg().getHostname()});
	
		MessageBus.getBus().post(new SessionChangeEvent(deviceId, SessionChangeEvent.Reason.ADDED));
		
		//Send pending jobs to that device
		if (msg.getDeviceReg().isValidated()) {
			List<Job> jobs = taskManager.getJobsForDevice(deviceId);
			// A null or empty job list sends nothing.
			if (jobs != null && !jobs.isEmpty()) {
				LOG.log(Level.INFO, "send {0} jobs to remote device {1}", new Object[]{jobs.size(), msg.getDeviceReg().getDeviceDescription()});
				this.service.submit(() -> {
					ServerUIDetails details = ProxySettings.getUIDetails(deviceId);
					sendMessageToSlave(msg.getUuid(), deviceId, new JobsAvailableServerMessage(jobs, details));
				});				
			}
		}
	}
	
	private void removeDevice(SessionChangeServerServerMessage msg) {
		LOG.log(Level.INFO, "device removed from slave {0} {1}", new Object[]{msg.getSlaveName(), msg.getDeviceReg().getHostname()});
		// The collection gets the message's own reason, while the bus event is always REMOVED.
		activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), msg.getReason());
		MessageBus.getBus().post(new SessionChangeEvent(msg.getDeviceReg().getDeviceId(), SessionChangeEvent.Reason.REMOVED));
	}

	/**
	 * Any of the four update reasons reaches listeners as UPDATED; only the collection sees the
	 * exact reason.
	 */
	private void updateDevice(SessionChangeServerServerMessage msg) {
		activeSlaves.updateDevice(msg.getSlaveName(), msg.getDeviceReg(), msg.getReason());
		MessageBus.getBus().post(new SessionChangeEvent(msg.getDeviceReg().getDeviceId(), SessionChangeEvent.Reason.UPDATED));
	}
	
	/**
	 * Runs on a pool thread. Each device message type is turned into its matching bus event,
	 * except job state, which goes straight to the job state updater, and cloud items, which go to
	 * a helper; unknown types are logged.
	 */
	private void processMessage(MessageBase base) throws JMSException {
		switch (base.getType()) {
			case UPDATE_EMAIL:
				UpdateEmailMessage emailMsg = (UpdateEmailMessage) base;
				MessageBus.getBus().post(new EmailChangeEvent(emailMsg.getDeviceId(), emailMsg.getEmail()));
				break;
			case UPDATE_JOB_STATE:
				UpdateJobStateMessage jobStateMsg = (UpdateJobStateMessage) base;
				jobStateUpdater.updateJobState(jobStateMsg.getTaskInstanceId(), jobStateMsg.getDeviceId(), jobStateMsg.getState(),
						jobStateMsg.getProgress(), jobStateMsg.getReason(), jobStateMsg.getActionResult());

				break;
			case JOB_PROGRESS:
				UpdateJobProgressMessage progressMsg = (UpdateJobProgressMessage) base;
				MessageBus.getBus().post(new ProgressEvent(progressMsg.getDeviceId(), progressMsg.getTaskInstanceId(), progressMsg.getProgress()));
				break;
			case SEND_LOG:
				SendLogMessage sendLogMsg = (SendLogMessage) base;
				MessageBus.getBus().post(new DeviceLogAvailableEvent(sendLogMsg.getDeviceId(), sendLogMsg.getLog()));
				break;
			case UPDATE_DEVICE_CAPABILITES:
				DeviceCapabilitesMessage devCapMsg = (DeviceCapabilitesMessage) base;
				MessageBus.getBus().post(new UpdateDeviceCapabilitiesEvent(devCapMsg.getDeviceId(), devCapMsg.getSyncFolders()));
				break;
			case CONNECTION_RESPONSE:
				ConnectionResponseMessage connectionMsg = (ConnectionResponseMessage) base;
				MessageBus.getBus().post(new ConnectionStatusEvent(connectionMsg.getDeviceId(), connectionMsg.getStatus()));
				break;
			case DATABASE_TEST_QUERY_RESULTS:
				DatabaseTestQueryResponseMessage dbTestMsg = (DatabaseTestQueryResponseMessage) base;
				MessageBus.getBus().post(new DBTestResultsEvent(dbTestMsg.getDeviceId(), dbTestMsg.getResults()));
				break;
			case CONNECTION_RESPONSE_MULTIPLE:
				MultipleConnectionResponseMessage multipleMsg = (MultipleConnectionResponseMessage) base;
				MessageBus.getBus().post(new ConnectionStatusMultipleEvent(multipleMsg.getDeviceId(), multipleMsg.getStatuses()));
				break;
			case ALFRESCO_PATH:
				AlfrescoPathMessage alfrescoPathMsg = (AlfrescoPathMessage) base;
				MessageBus.getBus().post(new AlfrescoPathStatusEvent(alfrescoPathMsg.getDeviceId(), alfrescoPathMsg.isOk(), alfrescoPathMsg.getReason(), alfrescoPathMsg.getPath()));
				break;
			case ASPECTS:
				AlfrescoAspectsMessage aspectsMsg = (AlfrescoAspectsMessage) base;
				MessageBus.getBus().post(new AlfrescoAspectsEvent(aspectsMsg.getHost(),aspectsMsg.getDeviceId(), aspectsMsg.getAspects()));
				break;
			case CLOUD_USERS:
				CloudUsersAndGroupsMessage cloudUsersMsg = (CloudUsersAndGroupsMessage)base;
				MessageBus.getBus().post(new CloudUsersAndGroupsEvent(cloudUsersMsg.getHostName(), cloudUsersMsg.getDeviceId(),  cloudUsersMsg.getUsers(), cloudUsersMsg.getGroups(), cloudUsersMsg.getDeviceType(), cloudUsersMsg.isFirstMessage(), cloudUsersMsg.isLastMessage()));
				break;
			case ATLASSIAN_PATH:
				AtlassianPathMessage atlassianPathMsg = (AtlassianPathMessage) base;
				MessageBus.getBus().post(new AtlassianPathStatusEvent(atlassianPathMsg.getDeviceId(), atlassianPathMsg.isOk(), atlassianPathMsg.getReason(), atlassianPathMsg.getPath()));
				break;
			case CLOUD_ITEMS:
				CloudItemsBusHelper.dealWithPlatformObjects((CloudItemsMessage)base);
				break;			
			default:
				LOG.log(Level.WARNING, "Unknown message type {0}", base.getType());
				break;
		}
	}
	
	/**
	 * An allocation for this server's own UUID is applied synchronously to the local licence
	 * manager. For any other UUID the pool stores it on the existing record, if any, then sends
	 * it; a secondary that is not live keeps the stored value but gets no message.
	 */
	public void allocateLicense(String slaveUUID, LicenseAllocation allocations) {
		String uuid = SettingsFile.getInstance().getUUID();
		if (slaveUUID.equals(uuid)) {
			//It is for this server itself
			this.licenseManager.setAllocations(allocations);
			return;
		}
		this.service.submit(() -> {
			Optional<SecondaryConfig> smOpt = this.slaveRepo.findById(slaveUUID);
			if (smOpt.isPresent()) {
				SecondaryConfig sm = smOpt.get();
				sm.setAllocation(allocations);
				this.slaveRepo.save(sm);
			}
			
			UseMasterLicenseServerServerMessage msg = new UseMasterLicenseServerServerMessage(allocations);
			sendServerServerMessageToSlave(slaveUUID, msg, false);
		});
	}

	/**
	 * Sent with the active check skipped, because the refused secondary never became live.
	 */
	private void sendNameTakenMessageToSlave(String slaveUUID, String name) {
		this.service.submit(() -> {
			NameTakenServerServerMessage msg = new NameTakenServerServerMessage(name);
			sendServerServerMessageToSlave(slaveUUID, msg, true);
		});
	}
	
	/**
	 * Also skips the active check, since a secondary refused for the licence limit was never
	 * added.
	 */
	private void sendLicenceLimitReachedMessageToSlave(String slaveUUID, int maxSecondaryAgents) {
		this.service.submit(() -> {
			LicenceLimitReachedServerServerMesage msg = new LicenceLimitReachedServerServerMesage(maxSecondaryAgents);
			sendServerServerMessageToSlave(slaveUUID, msg, true);
		});
	}
	
	/**
	 * Each secondary listens on a queue named by its UUID. The destination is created before the
	 * active check, and skipactivecheck lets replies reach secondaries that are not yet live.
	 * Returns false when the secondary is not live or JMS fails.
	 */
	private boolean sendServerServerMessageToSlave(String slaveUUID, BaseServerServerMessage base, boolean skipactivecheck) {
		try {
			Destination outQueue = getServerInSession().createQueue(slaveUUID);
			if (!skipactivecheck && !activeSlaves.getByUUID(slaveUUID).isPresent()) {
				LOG.log(Level.WARNING, "Secondary {0} not connected", slaveUUID);
				return false;
			}
			sendMessageFromAnyThread(outQueue, base);
			return true;
		} catch (JMSException ex) {
			Logger.getLogger(MasterEnd.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
	}
	
	/**
	 * Same addressing as above, but the active check always applies, since device notifications
	 * only make sense for a live secondary.
	 */
	private boolean sendMessageToSlave(String slaveUUID, String deviceId, ServerNotificationBase base){
		try {
			Destination outQueue = getServerInSession().createQueue(slaveUUID);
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
	 * Connection state comes only from the live collection, not from the store.
	 */
	public boolean isConnected(DeviceRegistration d) {
		return this.activeSlaves.isConnected(d);
	}
}
