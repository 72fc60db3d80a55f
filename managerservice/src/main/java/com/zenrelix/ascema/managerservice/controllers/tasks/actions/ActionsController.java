/*
 * Turns stored search results into perform or undo action tasks, sends them to devices, and builds
 * the paged and per-device views of results that can be acted on. runAutomaticUndo,
 * runSimpleActions and runBulkActions each find a task instance's common filter and its
 * ActionCollection, ask ActionsTaskCreator for task and search-result pairs, and hand them to
 * runBatch. runBatch records each search result as in flight under a group name, then dispatches
 * the tasks in chunks of ten through JobRunner using the perform-actions template. That template
 * is loaded in init, so init must run before any batch. The read methods query TaskStore and
 * StoredResultStore, and read the shared in-flight collection to flag pending and deferred work.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks.actions;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.actions.TaskAndSrs;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableDataPoint;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableDataPointDetails;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableResultsDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableResultsPage;
import com.zenrelix.ascema.managerdomain.web.actions.BulkActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.DeviceWithActionableTasks;
import com.zenrelix.ascema.managerdomain.web.actions.SimpleActionsCommand;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerpersistence.tasks.LatestTaskInstanceCollection;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActionsController {
    private static final Logger LOG = Logger.getLogger(ActionsController.class.getName());
    @Autowired
    private TaskStore taskStore;

    @Autowired
    private DeviceService deviceService;

    @Autowired
    @Lazy
    private StoredResultStore resultsStore;

    @Autowired
    private ActionsTaskCreator actionsCreator;

    /**
     * Shared record of in-flight and deferred actions. runBatch writes each dispatched search
     * result into it, and getPageOfActionableResults reads it to set the datapoint flags.
     */
    @Autowired
    private InFlightAndDeferredActionsCollection inFlight;

    @Autowired
    private JobRunner jobRunner;

    /**
     * The single template every dispatched chunk runs under. It stays null until init has run
     * after injection.
     */
    private TaskTemplate performActionsTemplate;

    @PostConstruct
    public void init() {
	performActionsTemplate = taskStore.getPerformActionsTemplate();
    }

    /**
     * Runs the undo actions of the search config of the given task instance for a single search result.
     */
    @Transactional
    public void runAutomaticUndo(String user, SearchResultStored sr, TaskInstance inst) {
	// The undo is driven by the instance's own search config, so an instance whose command has no
	// common filter is logged and skipped.
	BaseCommand baseCommand = inst.getCommand();
	Optional<SearchFilterCommon> commonOpt = baseCommand.getCommonFilter();
	if (commonOpt.isEmpty()) {
	    LOG.warning("No config in runAutomaticUndo");
	    return;
	}

	List<TaskAndSrs> toRun = new ArrayList<>();

	ActionCollection actions = commonOpt.get().getActions();

	// Whether any action exists is checked against the result's named area. runSimpleActions
	// checks against the device type instead.
	if (actions.hasActions(sr.getNamedArea())) {
	    String[] paths = new String[1];
	    paths[0] = sr.getFilePath();
	    // Passing false creates undo tasks for the one file path, owned by the triggering
	    // instance's uid.
	    List<TaskAndSrs> tasks = actionsCreator.createSimpleActions(sr.getDeviceType(), false, user, inst.getUid(), JobPriority.MEDIUM,
		    sr.getDeviceId(), paths, actions);
	    toRun.addAll(tasks);
	}

	// Runs even when toRun is empty. runBatch then dispatches nothing and, if the device is
	// registered, logs that it has no tasks.
	runBatch(sr.getDeviceId(), "Automatic Undo for " + inst.getDisplayName(), toRun);

    }

    /**
     * Used for manual actions where the filepaths of the items to act on are given
     * in the SimpleActionsCommand
     * @return the ids of the created action task instances, or null if the instance, its config or the device is missing
     */
    @Transactional
    public List<String> runSimpleActions(String username, SimpleActionsCommand command) {
	// Any of three missing lookups (instance, common filter, device) returns null rather than an
	// empty list, so callers must handle null.
	Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId(command.getInstanceId());
	if (opt.isEmpty()) {
	    LOG.warning("no instance found to run actions");
	    return null;
	}

	TaskInstance inst = opt.get();
	BaseCommand baseCommand = inst.getCommand();
	Optional<SearchFilterCommon> commonOpt = baseCommand.getCommonFilter();
	if (commonOpt.isEmpty()) {
	    LOG.warning("No config in runSimpleActions");
	    return null;
	}

	Optional<DeviceRegistration> deviceOpt = deviceService.getDeviceFromId(command.getDeviceId(), false);
	if (deviceOpt.isEmpty()) {
	    LOG.log(Level.WARNING, "in runSimpleActions - device not found {0}", command.getDeviceId());
	    return null;
	}
	ActionCollection actions = commonOpt.get().getActions();
	DeviceType deviceType = deviceOpt.get().getDeviceType();

	List<TaskAndSrs> toRun = new ArrayList<>();

	// When the config has no actions for this device type, nothing is created. The method still
	// returns an empty id list and calls runBatch.
	if (actions.hasActions(deviceType)) {
	    List<TaskAndSrs> tasks = actionsCreator.createSimpleActions(deviceType, command.isIsPerform(), username, command.getInstanceId(),
		    JobPriority.MEDIUM, command.getDeviceId(), command.getFilepaths(), actions);
	    toRun.addAll(tasks);
	} else {
	    LOG.log(Level.WARNING, "no actions configured in search task for devicetype{0}", deviceOpt.get().getDeviceType());
	}

	// The ids are collected before dispatch. They cover every created task, but runBatch sends
	// only those whose search result belongs to the command's device.
	List<String> ret = new ArrayList<>();
	for (TaskAndSrs t : toRun) {
	    ret.add(t.instance().getUid());
	}
	runBatch(deviceOpt.get().getDeviceId(), "Instance " + inst.getDisplayName() + " on device " + deviceOpt.get().hostNameOrCloudHost(), toRun);
	return ret;
    }

    /**
     * Used to perform or undo actions on selected or all matching dataPoints
     */
    @Transactional
    public InFlightName runBulkActions(String name, BulkActionsCommand bulkCommand) {
	// Maps task instance id to a set of actionable ids. The sets remove duplicates when the same
	// datapoint is selected twice.
	Map<String, Set<String>> taskToActionIds;
	if (bulkCommand.isSelectAll()) {
	    // With select all set, the explicit datapoint list is ignored and the ids are rebuilt from
	    // the store using the command's filter.
	    taskToActionIds = getActionIdsFromTaskId(bulkCommand, taskStore, resultsStore);
	} else {
	    taskToActionIds = new HashMap<>();
	    for (ActionableDataPoint dp : bulkCommand.getDatapoints()) {
		if (!taskToActionIds.containsKey(dp.getTaskId())) {
		    taskToActionIds.put(dp.getTaskId(), new HashSet<String>());
		}
		taskToActionIds.get(dp.getTaskId()).add(dp.getActionableId());
	    }
	}
	// The display name is looked up from the command's task id, which may be a template or a
	// real-time instance. It only labels the batch.
	String displayName = getTaskDisplayName(bulkCommand.getTaskId());
	return performForBulkIds(displayName, bulkCommand.getDeviceId(), name, taskToActionIds, bulkCommand.isIsPerform());
    }

    /**
     * Assembles the actionable ids per task instance for the task, device and filter in a BulkCommand.
     * The task id may be either a real task, or a template grouping several task instances.
     * @return a map of task instance id to the actionable ids, empty unless select all is set
     */
    public static Map<String, Set<String>> getActionIdsFromTaskId(BulkActionsCommand bulkCommand, TaskStore taskStore, StoredResultStore resultsStore) {
	Map<String, Set<String>> toAct = new HashMap<>();
	if (bulkCommand.isSelectAll()) {
	    // A template expands to its latest instances. A real-time instance id stays as itself, and
	    // any other id gives no tasks.
	    List<String> taskIds = getTaskIdsForBulkActions(bulkCommand.getTaskId(), taskStore);
	    for (String taskId : taskIds) {
		// Reads in pages of 100 starting at page 0, so each query stays bounded however many
		// results match.
		Pageable pageable = PageRequest.of(0, 100);
		Page<String> actionableIds;
		do {

		    // The two flags are both !isPerform. An undo therefore also collects results already
		    // actioned and ignored, while a perform leaves them out.
		    actionableIds = resultsStore.getUniqueActionableIds(taskId, bulkCommand.getDeviceId(), bulkCommand.getFilter(),
			    !bulkCommand.isIsPerform(), !bulkCommand.isIsPerform(), pageable);
		    // The next page is taken before the emptiness check, so the loop ends only after one
		    // empty page comes back. For example, 250 ids take four queries: 100, 100, 50, then 0.
		    pageable = actionableIds.getPageable().next();
		    for (String actId : actionableIds.getContent()) {
			// A task whose pages are all empty never gets a map entry, so performForBulkIds never
			// visits it.
			if (!toAct.containsKey(taskId)) {
			    toAct.put(taskId, new HashSet<String>());
			}
			toAct.get(taskId).add(actId);
		    }
		} while (actionableIds.hasContent());
	    }
	}
	return toAct;
    }

    /**
     * @param taskId is a templateId, or a TaskInstance id for RealTimeProtect executions
     * @return the display name, or "Unknown"
     */
    private String getTaskDisplayName(String taskId) {
	// Tries the id as a template first, then as an instance listed under the real-time protect
	// template. Anything else falls through to "Unknown".
	TaskTemplate template = taskStore.getTemplateFromId(taskId);
	if (template != null) {
	    return template.getDisplayName();
	}

	template = taskStore.getRealTimeProtectTemplate();
	List<String> rtInstances = template.getInstanceIds();
	if (rtInstances.contains(taskId)) {
	    Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId(taskId);
	    if (opt.isPresent()) {
		return opt.get().getDisplayName();
	    }
	}

	return "Unknown";
    }

    /**
     * Get the list of latest task instance ids of a unified search template if the task id is a search template.
     * Returns an empty list if the task id is for a template that is not a unified search, or is unknown.
     * Returns the value of the task id if its an instance of a real time protect task
     */
    static List<String> getTaskIdsForBulkActions(String taskId, TaskStore taskStore) {
	List<String> taskIds = new ArrayList<>();

	// A null or empty id returns the mutable empty list without touching the store.
	if (taskId == null || taskId.isEmpty()) {
	    return taskIds;
	}

	TaskTemplate template = taskStore.getTemplateFromId(taskId);
	if (template == null) {
	    template = taskStore.getRealTimeProtectTemplate();
	    List<String> rtInstances = template.getInstanceIds();
	    if (rtInstances.contains(taskId)) {
		// Collections.singletonList is immutable, so callers must not add to the result on this
		// path.
		taskIds = Collections.singletonList(taskId);
	    }
	} else if (template.getCommandType().equals(BaseCommand.CommandType.UNIFIED_SEARCH)) {
	    // Only unified search templates expand. Other known templates leave taskIds empty, so bulk
	    // and page requests for them find no tasks.
	    taskIds = taskStore.getLatestInstances().getLatestSearchTasksWithPartial(taskId).stream().map(t -> t.getUid()).collect(Collectors.toList());
	}

	return taskIds;
    }

    private InFlightName performForBulkIds(String taskDisplayName, String deviceId, String username, Map<String, Set<String>> taskToActionIds,
	    boolean isPerform) {
	List<TaskAndSrs> toRun = new ArrayList<>();
	String deviceName = "";
	for (String taskId : taskToActionIds.keySet()) {
	    // Task ids with no stored instance are skipped without a log.
	    Optional<TaskInstance> optTask = taskStore.getTaskInstanceFromId(taskId);
	    if (optTask.isPresent()) {
		for (String actId : taskToActionIds.get(taskId)) {
		    List<SearchResultStored> list = resultsStore.getResultsForActionableIdAndTaskId(actId, taskId);
		    if (!list.isEmpty()) {
			// The first stored result represents the actionable id. Its named area decides whether
			// actions apply, and it is paired with the task for device grouping.
			SearchResultStored srs = list.get(0);
			// Overwritten on each matched id, so the batch name shows the device of the last
			// result seen, or stays empty if none matched.
			deviceName = srs.getDeviceName();
			TaskInstance task = optTask.get();
			BaseCommand baseCommand = task.getCommand();
			Optional<SearchFilterCommon> commonOpt = baseCommand.getCommonFilter();
			// Skips only this actionable id. Later ids of the same task check the filter again and
			// are skipped the same way.
			if (commonOpt.isEmpty()) {
			    LOG.warning("No config in performForActionIds");
			    continue;
			}
			ActionCollection actions = commonOpt.get().getActions();
			if (actions.hasActions(srs.getNamedArea())) {
			    // The whole result list goes to the creator, so one task covers every stored
			    // result sharing this actionable id.
			    TaskInstance ti = actionsCreator.createActionsTask(isPerform, username, list, actions);
			    toRun.add(new TaskAndSrs(ti, srs));
			}
		    }
		}
	    }
	}
	String name;
	if (isPerform) {
	    name = "Bulk Action for task " + taskDisplayName + " on " + deviceName;
	} else {
	    name = "Bulk Undo Action for task " + taskDisplayName + " on " + deviceName;
	}
	return runBatch(deviceId, name, toRun);
    }

    private InFlightName runBatch(String deviceId, String name, List<TaskAndSrs> list) {
	// The group name is created first and returned even when nothing is dispatched, so callers
	// always get a name back.
	InFlightName groupName = new InFlightName(name);
	
	// Grouping is by each search result's own device id. Only the group matching the deviceId
	// argument is run, and any other group is dropped.
	Map<String, List<TaskAndSrs>> byDevice = new HashMap<>();
	
	//Batch by deviceid first
	for (TaskAndSrs t : list) {
	    String devId = t.searchResultStored().getDeviceId();
	    if (!byDevice.containsKey(devId)) {
		byDevice.put(devId, new ArrayList<TaskAndSrs>());
	    }
	    byDevice.get(devId).add(t);
	}
	// If the target device is not registered, nothing is recorded as in flight or dispatched, and
	// no warning is logged.
	Optional<DeviceRegistration> regOpt = deviceService.getDeviceFromId(deviceId, false);
	if (regOpt.isPresent()) {
	    List<TaskAndSrs> tasksForDevice = byDevice.get(deviceId);
	    if (tasksForDevice != null) {
		// Lists.partition gives consecutive sublists of at most 10. For example, 23 tasks become
		// chunks of 10, 10 and 3, giving three dispatch calls.
		List<List<TaskAndSrs>> chunks = Lists.partition(tasksForDevice, 10);
		for (List<TaskAndSrs> chunk : chunks) {
		    for (TaskAndSrs ts : chunk) {
			// Each chunk's results are marked in flight before that chunk is dispatched, so page
			// views show them as pending from the moment they are sent.
			inFlight.addInFlight(groupName, ts.searchResultStored());
		    }
		    List<TaskInstance> instances = chunk.stream().map(c -> c.instance()).collect(Collectors.toList());
		    
		    jobRunner.runMultipleTasksOnDevice(regOpt.get(), performActionsTemplate, instances);
		}
	    } else {
		LOG.log(Level.WARNING, "no tasks for device {0} Has the deviceId changed?", regOpt.get().deviceDescriptionOrCloudName());
	    }
	} 
	return groupName;
    }

    public ActionableResultsPage getPageOfActionableResults(ActionableResultsDataSliceRequest req) {
	ActionableResultsPage ret = new ActionableResultsPage();
	// The template id goes through the same expansion as bulk actions, so a page covers the latest
	// instances of a unified search or one real-time instance.
	List<String> taskIds = getTaskIdsForBulkActions(req.getTaskTemplateId(), taskStore);
	if (taskIds.isEmpty()) {
	    ret.fail("no tasks found ");
	    return ret;
	}

	String filter = req.getFilter() == null ? null : req.getFilter();
	// A missing instance or missing common filter for any task fails the whole page. A task with
	// no actions is only skipped.
	for (String taskId : taskIds) {
	    Optional<TaskInstance> optTask = taskStore.getTaskInstanceFromId(taskId);
	    if (!optTask.isPresent()) {
		ret.fail("No task found");
		return ret;
	    }
	    TaskInstance task = optTask.get();
	    Optional<SearchFilterCommon> optCommon = task.getCommand().getCommonFilter();
	    if (!optCommon.isPresent()) {
		ret.fail("malformed task, not a search task or database corruption");
		return ret;
	    }
	    ActionCollection ac = optCommon.get().getActions();
	    if (!ac.hasActions()) {
		continue;
	    }
	    // Each task is queried with the same page and size. setPageParts is called again per task,
	    // so the page metadata ends up from the last task that has actions.
	    Pageable pageable = PageRequest.of(req.getPage(), req.getSize());
	    Page<String> actionableIds = resultsStore.getUniqueActionableIds(taskId, req.getDeviceId(), filter,
		    req.isShowActioned(), req.isShowIgnored(), pageable);
	    ret.setPageParts(actionableIds);

	    for (String actId : actionableIds.toList()) {
		List<SearchResultStored> searchResults = resultsStore.getResultsForTaskInstanceAndDeviceAndActionableId(taskId, req.getDeviceId(), actId);

		// Showing actioned results switches to undo mode, where only results whose action has been
		// performed qualify. Otherwise only results not yet performed qualify.
		boolean isForUndo = req.isShowActioned();
		ActionableDataPoint dp = new ActionableDataPoint();
		dp.setActionableId(actId);
		dp.setTaskId(taskId);
		dp.setDeviceId(req.getDeviceId());
		boolean add = false;
		String subPathOfCurrentPath = "";
		for (SearchResultStored sr : searchResults) {
		    List<String> displayActions = ac.getActionDisplayNameForArea(sr.getNamedArea());
		    // A result counts only when its named area has display actions and its performed state
		    // matches the mode.
		    if (!displayActions.isEmpty() && ((isForUndo && sr.isHasPerformedAction()) || (!isForUndo && !sr.isHasPerformedAction()))) { 
			//count all the ignored results, also those not shown
			if (sr.isHasIgnoredAction()) {
			    ret.incrementNumIgnored();
			}

			if (!req.isShowIgnored() && sr.isHasIgnoredAction()) {
			    continue;
			}
			dp.setDisplayActions(displayActions);
			// Folds several results into one datapoint. The shallowest path becomes filePath and
			// the other results are kept as subpaths.
			if (dp.getFilePath().isEmpty()) {
			    dp.setFilePath(sr.getFilePath());
			    subPathOfCurrentPath = sr.getSubPath();
			} else if (dp.getFilePath().startsWith(sr.getFilePath())) {
			    dp.getSubPaths().add(subPathOfCurrentPath);
			    dp.setFilePath(sr.getFilePath());
			    subPathOfCurrentPath = sr.getSubPath();
			} else if (sr.getFilePath().startsWith(dp.getFilePath())) {
			    dp.getSubPaths().add(sr.getSubPath());
			} else {
			    // Neither path contains the other, so only the part of the new path after their
			    // shared leading segments is stored.
			    dp.getSubPaths().add(removeCommonPath(dp.getFilePath(), sr.getFilePath()));
			}

			// Overwritten by each counted result, so the datapoint shows the ignored state of the
			// last one.
			dp.setIsIgnored(sr.isHasIgnoredAction());
			if (inFlight.hasDeferredForSearchResult(sr.getId())) {
			    dp.setHasDeferredActions(true);
			}
			if (inFlight.hasInFlight(sr.getId(), sr.getTaskInstanceId())) {
			    dp.setHasInFlight(true);
			}
			add = true;
		    }
		}
		// A datapoint with no counted results, such as when every match was ignored and hidden, is
		// left off the page.
		if (add) {
		    ret.getData().add(dp);
		}
	    }
	}
	return ret;
    }

    /**
     * Remove the common root from path and otherPath
     * If they are e.g.
     *  path = abcd/efc/ghi/jkl
     *  otherPath = abcd/efc/ghi/main
     *  outcome: removeCommonPath(path, otherPath) = /main
     * If there is no differing part within the shorter path, otherPath is returned unchanged.
     */
    private String removeCommonPath(String path, String otherPath) {
	String[] parts = path.split("/");
	String[] otherParts = otherPath.split("/");
	int maxParts = Integer.min(parts.length, otherParts.length);
	// Compares segment by segment up to the shorter length. For "/r/s/t" and "/r/u" the parts are
	// ["", "r", "s", "t"] and ["", "r", "u"]; index 2 differs first, giving "/u".
	for (int i = 0; i < maxParts; i++) {
	    if (!parts[i].equals(otherParts[i])) {
		StringBuilder ret = new StringBuilder();
		for (int j = i; j < otherParts.length; j++) {
		    ret.append("/").append(otherParts[j]);
		}
		return ret.toString();
	    }
	}
	return otherPath;
    }

    public List<ActionableDataPointDetails> getDatapointDetails(String deviceId, String taskId, String actionableId) {
	List<ActionableDataPointDetails> ret = new ArrayList<>();

	// If either the instance or the device is missing, the result is an empty list, not an error.
	Optional<TaskInstance> optTask = taskStore.getTaskInstanceFromId(taskId);
	Optional<DeviceRegistration> regOpt = deviceService.getDeviceFromId(deviceId, false);

	if (optTask.isPresent() && regOpt.isPresent()) {
	    List<SearchResultStored> searchResults = resultsStore.getResultsForTaskInstanceAndDeviceAndActionableId(taskId, deviceId, actionableId);
	    for (SearchResultStored sr : searchResults) {
		// One details entry per stored result sharing the actionable id, each paired with the same
		// task and device.
		ret.add(new ActionableDataPointDetails(optTask.get(), regOpt.get(), sr));
	    }
	}
	return ret;

    }

    public List<DeviceWithActionableTasks> getActionableDevices() {
	List<DeviceWithActionableTasks> ret = new ArrayList<>();

	// Only these four device types are checked for actionable tasks. Devices of any other type
	// never appear.
	List<DeviceType> types = Arrays.asList(DeviceType.ALFRESCO, DeviceType.ATLASSIAN, DeviceType.GOOGLE, DeviceType.O365);
	List<DeviceRegistration> devices = deviceService.getDevicesOfTypes(types);
	for (DeviceRegistration dr : devices) {

	    List<SmallDetails> search = new ArrayList<>();
	    List<SmallDetails> rt = new ArrayList<>();
	    LatestTaskInstanceCollection tasks = taskStore.getLatestInstancesForDevice(dr.getDeviceId());
	    for (String templateId : tasks.getUnifiedSearchTemplateIds()) {
		TaskTemplate template = taskStore.getTemplateFromId(templateId);
		BaseCommand baseCommand = template.getBaseCommand();
		boolean hasConfigForDeviceType = hasConfigForDeviceType(dr, baseCommand);

		if (hasConfigForDeviceType) {
		    Optional<SearchFilterCommon> commonOpt = baseCommand.getCommonFilter();
		    if (!commonOpt.isEmpty()) {
			ActionCollection actions = commonOpt.get().getActions();
			if (actions.hasActions()) {
			    // Search entries use the template id while real-time entries use the instance uid.
			    // These are the two id kinds getTaskIdsForBulkActions accepts.
			    search.add(new SmallDetails(templateId, template.getDisplayName(), template.getCreated(), actions.getActionDisplayName(), false));
			}
		    }
		}
	    }
	    for (TaskInstance inst : tasks.getRealTime()) {
		BaseCommand baseCommand = inst.getCommand();
		// A real-time instance with no routable config is treated as applying to every device.
		boolean hasConfigForDeviceType = true;
		if (baseCommand.getRoutableConfig().isPresent()) {
		    hasConfigForDeviceType = hasConfigForDeviceType(dr, baseCommand);
		}
		if (hasConfigForDeviceType) {
		    Optional<SearchFilterCommon> commonOpt = baseCommand.getCommonFilter();
		    if (!commonOpt.isEmpty()) {
			ActionCollection actions = commonOpt.get().getActions();
			if (actions.hasActions()) {
			    rt.add(new SmallDetails(inst.getUid(), inst.getDisplayName(), inst.getCreated(), actions.getActionDisplayName(), false));
			}
		    }
		}
	    }
	    // Devices with neither search nor real-time actionable tasks are left out of the result.
	    if (search.isEmpty() && rt.isEmpty()) {
		continue;
	    }
	    DeviceWithActionableTasks dat = new DeviceWithActionableTasks();
	    dat.setDeviceId(dr.getDeviceId());
	    dat.setDeviceName(dr.hostNameOrCloudHost());
	    dat.setRtTasks(rt);
	    dat.setSearchTasks(search);
	    ret.add(dat);
	}
	// Sorted by the natural ordering of DeviceWithActionableTasks.
	Collections.sort(ret);
	return ret;
    }

    /**
     * Determine if this base command (which may by an atlassian unified task) has a config that applies to this 
     * device registration. Atlassian will check the actual types configured (jira/confluence)
     */
    private boolean hasConfigForDeviceType(DeviceRegistration dr, BaseCommand baseCommand) {
	DeviceType currentType = dr.getDeviceType();
	// Defaults to true, so a command without a routable config applies to any device type.
	boolean hasConfigForDeviceType = true;
	if (baseCommand.getRoutableConfig().isPresent()) {
	    hasConfigForDeviceType = ((IRouteableSearchConfig) baseCommand.getRoutableConfig().get()).hasConfigForDeviceType(currentType);

	    // For Atlassian, a match on device type alone is not enough: the configured Atlassian
	    // kinds must also match the device's subtypes, and this is checked only once the type test
	    // has passed.
	    if (currentType.equals(DeviceType.ATLASSIAN)) {
		if (hasConfigForDeviceType) {
		    hasConfigForDeviceType = ((IRouteableSearchConfig) baseCommand.getRoutableConfig().get()).hasAtlassian(dr.getDeviceSubTypesCollection());
		}
	    } 
	}
	return hasConfigForDeviceType;

    }

}
