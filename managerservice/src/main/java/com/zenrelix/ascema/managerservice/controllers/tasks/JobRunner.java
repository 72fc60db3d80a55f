/*
 * Turns task instances into per-device jobs, records them and tells devices that work is waiting.
 * The public entry points build a TaskInstance from a template, a confirm command or a quarantine
 * command, call createJobForDevice for each target device, and then hand the instance to run.
 * createJobForDevice has JobStateManager create or reset a per-device state and put it on the
 * instance, and run later reads that state to decide whether quiet time holds a device back, so
 * the state must exist before run is called. Confirm commands skip storage and go straight to the
 * device through runWithoutSavingInstance. jobTypeCanRunOnDeviceType decides which device types a
 * command may target when it has no routable config.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.AtlassianAppAppConfigurationStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.PathCollectionController;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.license.LicenseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Service;

/**
 * Responsible for creating job instances and on creation execute the job
 *
 *
 */
@Service
public class JobRunner implements DisposableBean {

	private static final Logger LOG = Logger.getLogger(JobRunner.class.getName());

	@Autowired
	@Lazy
	private StoredResultStore resultsStore;

	@Autowired
	private AuditLogService auditLog;

	@Autowired
	private TaskStore taskStore;

	@Autowired
	private JobStateManager jobStateManager;

	@Autowired
	private PathCollectionController pathCollectionController;

	@Autowired
	private PatternService patternService;

	@Autowired
	@Lazy
	private DeviceService endpointService;

	@Autowired
	private LicenseManager licenseManager;

	@Autowired
	DeviceService deviceService;

	@Autowired
	@Lazy
	AtlassianAppAppConfigurationStore atlassianAppConfigStore;

	/**
	 * A single worker thread runs the batches submitted by run and runMultipleTasksOnDevice one at
	 * a time, in submission order, so storing instances and informing devices never overlap
	 * between calls. Threads are named with the jobrunner- prefix.
	 */
	private final ExecutorService exService = Executors.newSingleThreadExecutor(new CustomizableThreadFactory("jobrunner-"));

	@Override
	public void destroy() throws Exception {
		// Interrupts the batch in progress when the Spring context closes; queued batches that
		// have not started are not run.
		exService.shutdownNow();
	}

	/**
	 * Adds {@code instance} to {@code taskStore} and informs relevant devices that
	 * they have a new job
	 *
	 * @param template
	 * @param instance
	 * @param ignoreQuietTimes {@code true} if the instance should be run on any
	 *                         selected devices if they are in quiet time
	 */
	public void run(TaskTemplate template, TaskInstance instance, boolean ignoreQuietTimes) {
		// The license check happens on the caller's thread before anything is submitted, so an
		// expired license means nothing is stored, linked to the template or sent.
		if (licenseManager.isExpired()) {
			LOG.log(Level.WARNING, "License is expired not running task {0}", instance.getDisplayName());
			return;
		}
		// The work is asynchronous: run returns before the instance is stored, so callers that
		// return the instance may hand it out while storage and notification are still pending.
		exService.submit(() -> {
			Logger.getLogger(TaskManager.class.getName()).log(Level.INFO, "Add instance {0}", instance);
			// The instance is stored first and only then recorded on the template, and the
			// template is written back so it lists the new uid.
			taskStore.add(instance);
			template.addInstance(instance.getUid());
			taskStore.update(template);

			for (String deviceId : instance.getDeviceIds()) {
				Optional<DeviceRegistration> regOpt = deviceService.getDeviceFromId(deviceId, false);
				// Device ids that no longer resolve to a registration are skipped without a log
				// entry.
				if (regOpt.isPresent()) {
					Optional<ConnectAppConfiguration> optConnectApp = atlassianAppConfigStore
							.getForCredentials(regOpt.get().getExpandedCredentials());
					// Relies on a job already created for this device by createJobForDevice; the
					// Connect app lookup is repeated so the job carries the same configuration.
					Job job = instance.getExistingJob(deviceId, optConnectApp).get();
					// if the job is set to PAUSED_QUIET_TIME then only send it to the device
					// if ignoreQuietTimes is true
					if (instance.getStateForDevice(deviceId).get().getState().equals(JobState.PAUSED_QUIET_TIME)) {
						// Example: a device in quiet time when the state was created got
						// PAUSED_QUIET_TIME from createJobState; with ignoreQuietTimes false it is
						// not informed here, although the instance is still stored.
						if (!ignoreQuietTimes) {
							continue;
						}
					}
					endpointService.informJobAvailable(deviceId, Collections.singletonList(job),
							ProxySettings.getUIDetails(deviceId));
				}
			}
			// One audit entry per instance, written after all devices are handled, including
			// devices that were skipped.
			auditLog.instanceCreated(instance);
		});
	}

	/**
	 * @param dev       The device to run on
	 * @param template
	 * @param instances
	 */
	public void runMultipleTasksOnDevice(DeviceRegistration dev, TaskTemplate template, List<TaskInstance> instances) {
		// Groups several instances for one device so the device receives a single notification.
		// Unlike run, there is no quiet-time check here.
		exService.submit(() -> {
			List<Job> jobs = new ArrayList<>();
			for (TaskInstance instance : instances) {
				// The job and its state are created before the instance is stored, so the state
				// row exists when the device fetches the job.
				Job job = createJobForDevice(instance, dev);
				Logger.getLogger(TaskManager.class.getName()).log(Level.INFO, "Add instance {0}", instance);
				taskStore.add(instance);
				template.addInstance(instance.getUid());
				taskStore.update(template);
				auditLog.instanceCreated(instance);
				jobs.add(job);
			}
			// One informJobAvailable call carries every job in the batch.
			endpointService.informJobAvailable(dev.getDeviceId(), jobs, ProxySettings.getUIDetails(dev.getDeviceId()));
		});
	}

	/**
	 * This method will run a search and not save the instance to the instance
	 * Repository nor will a job state be created for the device. The instance is
	 * only virtual.
	 *
	 * @param job
	 * @param instance
	 */
	boolean runWithoutSavingInstance(Job job, TaskInstance instance, String deviceId) {
		// The audit entry is written only when informJobAvailable returns true, so a delivery that
		// is not accepted leaves no audit record.
		boolean ret = endpointService.informJobAvailable(deviceId, Collections.singletonList(job),
				ProxySettings.getUIDetails(deviceId));
		if (ret) {
			auditLog.instanceCreated(instance);
		}
		return ret;
	}

	public Optional<TaskInstance> runConfirmCommand(String createdBy, String searchInstanceId, String[] otherTaskIds,
			JobPriority priority, String deviceId, List<MatchStored> matches, String filePath, String subPath) {

		List<SearchResultStored> list = resultsStore
				.getResultsForTaskInstanceAndDeviceAndFile(searchInstanceId, deviceId, filePath);
		NamedArea area = null;
		String confirmPath = filePath;
		// With no stored result for the file, the confirm path falls back to the file path and the
		// named area stays null. Only the first stored result is used.
		if (!list.isEmpty()) {
			SearchResultStored result = list.get(0);
			area = result.getNamedArea();
			confirmPath = result.getConfirmPath();
		}

		ConfirmCommand command = new ConfirmCommand(searchInstanceId, otherTaskIds, deviceId,
				this.patternService.expandPatternMatches(matches), filePath, subPath, confirmPath, area);
		TaskTemplate confirmTemplate = taskStore.getConfirmJobsTemplate();
		TaskInstance plan = TaskInstance.createTransientTask(null, createdBy, command, "confirm " + searchInstanceId,
				priority, confirmTemplate);
		// Calls the instance's own createJobForDevice rather than this class's, so no
		// JobDeviceState row is created and no Connect app configuration is attached.
		Job job = plan.createJobForDevice(deviceId, Optional.empty());
		boolean ret = runWithoutSavingInstance(job, plan, deviceId);
		if (ret) {
			return Optional.of(plan);
		}
		return Optional.empty();
	}

	public TaskInstance runQuarantineCommand(String createdBy, String deviceId, QuarantineAction action, String filePath,
			String qPath, boolean alertWhenDone, String groupName, Long searchResultId) {
		QuarantineCommand command = new QuarantineCommand(searchResultId, action, filePath, qPath, groupName);
		TaskTemplate quarantineTemplate = taskStore.getPerformActionsTemplate();
		// The name joins the device id and the file path with no separator; for example, device d1
		// and /a.txt give quarantine-d1/a.txt. The priority is always HIGH.
		TaskInstance plan = TaskInstance.create(null, createdBy, command, "quarantine-" + deviceId + filePath,
				JobPriority.HIGH, false, quarantineTemplate, alertWhenDone, true);
		Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(deviceId, false);
		// The device must be registered; Optional.get throws NoSuchElementException otherwise,
		// before anything is stored.
		createJobForDevice(plan, reg.get());
		// ignoreQuietTimes is true, so the quarantine is sent even to a device that is in quiet
		// time.
		this.run(quarantineTemplate, plan, true);
		return plan;
	}

	public TaskInstance runCommandOnDevices(String createdBy, TaskTemplate template, String planName,
			JobPriority priority, List<String> deviceIds, boolean alertWhenJobIsDone, boolean partial,
			boolean ignoreQuietTime) {
		// Ignore paths come from the template's path collection and stay null when it has none.
		Optional<PathCollection> opt = pathCollectionController.getIgnorePathsForTemplate(template);
		ActionIgnorePaths ignorePaths = null;
		if (opt.isPresent()) {
			ignorePaths = opt.get().toActionIgnorePaths();
		}
		TaskInstance plan;
		// Only the factory differs between partial and full runs; the boolean after priority is
		// false here and true in runCommandOnAllDevices.
		if (partial) {
			plan = TaskInstance.createPartial(ignorePaths, createdBy, template.getBaseCommand(), planName, priority,
					false, template, alertWhenJobIsDone, ignoreQuietTime);
		} else {
			plan = TaskInstance.create(ignorePaths, createdBy, template.getBaseCommand(), planName, priority, false,
					template, alertWhenJobIsDone, ignoreQuietTime);
		}

		for (String id : deviceIds) {
			Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(id, false);
			// Unknown ids are logged and skipped. run still stores the instance even if no device
			// resolved.
			if (reg.isEmpty()) {
				LOG.log(Level.WARNING, "device not found on run on deviceId {0}", id);
				continue;
			}
			createJobForDevice(plan, reg.get());
		}
		this.run(template, plan, ignoreQuietTime);
		return plan;
	}

	public TaskInstance runCommandOnAllDevices(String createdBy, TaskTemplate template, String planName,
			JobPriority priority, boolean alertWhenJobIsDone, boolean partial, boolean ignoreQuietTime) {
		Optional<PathCollection> opt = pathCollectionController.getIgnorePathsForTemplate(template);
		ActionIgnorePaths ignorePaths = null;
		if (opt.isPresent()) {
			ignorePaths = opt.get().toActionIgnorePaths();
		}
		TaskInstance plan;
		if (partial) {
			plan = TaskInstance.createPartial(ignorePaths, createdBy, template.getBaseCommand(), planName, priority,
					true, template, alertWhenJobIsDone, ignoreQuietTime);
		} else {
			plan = TaskInstance.create(ignorePaths, createdBy, template.getBaseCommand(), planName, priority, true,
					template, alertWhenJobIsDone, ignoreQuietTime);
		}
		List<DeviceRegistration> all = endpointService.getAllDevices(false);
		for (DeviceRegistration reg : all) {
			DeviceType type = reg.getDeviceType();
			Set<PlatformSubType> subs = reg.getDeviceSubTypesCollection();
			boolean jobTypeMatchesDeviceType;
			// A routable config decides by device type and subtypes; without one, the static
			// command-type table below decides.
			if (template.getBaseCommand().getRoutableConfig().isPresent()) {
				jobTypeMatchesDeviceType = template.getBaseCommand().getRoutableConfig().get()
						.jobIsForDeviceType(type, subs);
			} else {
				jobTypeMatchesDeviceType = JobRunner.jobTypeCanRunOnDeviceType(plan, type);
			}
			// The device must be validated as well as match; for example, an unvalidated ENDPOINT
			// device gets no job even when the command has an endpoint search config.
			if (reg.isValidated() && jobTypeMatchesDeviceType) {
				createJobForDevice(plan, reg);
			}
		}
		this.run(template, plan, ignoreQuietTime);
		return plan;
	}

	/**
	 * Builds the job with the device's Connect app configuration, then creates or resets the
	 * device's state. An existing PAUSED or PAUSED_QUIET_TIME state becomes RESUMING, and any
	 * other existing state becomes NOT_STARTED.
	 */
	public Job createJobForDevice(TaskInstance inst, DeviceRegistration reg) {
		Optional<ConnectAppConfiguration> optConnectApp = atlassianAppConfigStore
				.getForCredentials(reg.getExpandedCredentials());
		Job ret = inst.createJobForDevice(reg.getDeviceId(), optConnectApp);
		jobStateManager.createJobState(inst, reg);
		return ret;
	}

	public static boolean jobTypeCanRunOnDeviceType(TaskInstance inst, DeviceType deviceType) {
		final BaseCommand.CommandType jobType = inst.getCommandType();
		boolean alfresco = false;
		boolean endpoint = false;
		boolean o365 = false;
		boolean google = false;
		boolean atlassian = false;
		// these types will run on any device
		if (jobType.equals(BaseCommand.CommandType.DATABASE_SEARCH)) {
			return true;
		}

		// Without a routable config, every flag stays false and only the command type decides
		// below.
		if (inst.getCommand().getRoutableConfig().isPresent()) {
			IRouteableSearchConfig config = inst.getCommand().getRoutableConfig().get();
			alfresco = config.getAlfrescoConfig().isPresent();
			endpoint = config.getEndpointRTConfig().isPresent() || config.getEndpointSearchConfig().isPresent();
			o365 = config.getO365Config().isPresent();
			atlassian = config.getAtlassianConfig().isPresent();
			google = config.getGoogleConfig().isPresent();
		}
		// here we check for the free form searches that have all the config
		switch (deviceType) {
		// Each cloud type accepts its own config plus PERFORM_ACTIONS, CONFIRM and PROTECT; for
		// example, a CONFIRM job returns true for O365 even when the command has no O365 config.
		case ALFRESCO:
			return alfresco || jobType.equals(BaseCommand.CommandType.PERFORM_ACTIONS)
					|| jobType.equals(BaseCommand.CommandType.CONFIRM) || jobType.equals(BaseCommand.CommandType.PROTECT);
		case ATLASSIAN:
			return atlassian || jobType.equals(BaseCommand.CommandType.PERFORM_ACTIONS)
					|| jobType.equals(BaseCommand.CommandType.CONFIRM) || jobType.equals(BaseCommand.CommandType.PROTECT);
		case O365:
			return o365 || jobType.equals(BaseCommand.CommandType.PERFORM_ACTIONS)
					|| jobType.equals(BaseCommand.CommandType.CONFIRM) || jobType.equals(BaseCommand.CommandType.PROTECT);
		case GOOGLE:
			return google || jobType.equals(BaseCommand.CommandType.PERFORM_ACTIONS)
					|| jobType.equals(BaseCommand.CommandType.CONFIRM) || jobType.equals(BaseCommand.CommandType.PROTECT);
		// Endpoints and file servers share one rule: they accept QUARANTINE but not
		// PERFORM_ACTIONS, the reverse of the cloud types. For example, PERFORM_ACTIONS without an
		// endpoint config gives false for FILESERVER.
		case ENDPOINT:
		case FILESERVER:
			return endpoint || jobType.equals(BaseCommand.CommandType.CONFIRM)
					|| jobType.equals(BaseCommand.CommandType.PROTECT)
					|| jobType.equals(BaseCommand.CommandType.QUARANTINE);
		default:
			// Any other device type is logged at SEVERE and rejected.
			LOG.log(Level.SEVERE, "unknown devicetype in jobTypeMatchesDeviceType {0}", deviceType);
			return false;
		}
	}

}
