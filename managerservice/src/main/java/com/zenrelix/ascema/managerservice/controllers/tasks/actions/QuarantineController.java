/*
 * Runs quarantine, revert and delete actions on files that searches found on devices, and records
 * what the devices report back. Single-file actions go straight to the job runner. Bulk actions
 * create one subtask per selected result, register each as in flight under a numbered group name,
 * and run them on the device in chunks of ten. updateResult takes each reported outcome and
 * updates the stored result, its match status and its event history, then alerts by popup and
 * email. Emails for a group are held back until the group's jobs are complete. The class also
 * pages through results for the quarantine view and lists devices that have actionable tasks.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks.actions;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfiguredAlertMethods;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.IRouteableSearchConfig;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.managercore.BrandingStrings;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.Notification;
import com.zenrelix.ascema.managerdomain.domain.NotificationType;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath;
import com.zenrelix.ascema.managerdomain.web.QuarantineBulkCommand;
import com.zenrelix.ascema.managerdomain.web.QuarantinedDataPoint;
import com.zenrelix.ascema.managerdomain.web.QuarantinedDataSliceRequest;
import com.zenrelix.ascema.managerdomain.web.QuarantinedResultsPage;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerdomain.web.actions.DeviceWithActionableTasks;
import com.zenrelix.ascema.managerevents.NotificationEvent;
import com.zenrelix.ascema.managerevents.QuarantineJobDoneEvent;
import com.zenrelix.ascema.managerevents.audit.QuarantineResultAuditEvent;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose mutable state is shared by all callers: the group counter and the pending
 * email map below.
 */
@Service
public class QuarantineController {
    private static final Logger LOG = Logger.getLogger(QuarantineController.class.getName());

    /**
     * ResultsManager and TaskManager are injected as lazy proxies, so each target bean is resolved
     * on first call rather than when this service is built.
     */
    @Autowired
    @Lazy
    private ResultsManager resultsManager;
    @Lazy
    @Autowired
    private TaskManager taskManager;
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private MatchesManager matchesManager;
    /**
     * Same DeviceService type as deviceService. This reference does the id lookups in
     * requestRevert and runBulkActions, and deviceService does the device listing in
     * getActionableDevices.
     */
    @Autowired
    DeviceService endpointService;
    @Autowired
    AlertingController alertingController;
    @Autowired
    EventHistoryStore eventHistoryStore;
    @Autowired
    private JobRunner jobRunner;
    @Autowired
    private ActionsTaskCreator actionsCreator;
    @Autowired
    private InFlightAndDeferredActionsCollection inFlight;

    /**
     * Starts at 1 and prefixes every bulk group name, so two bulk runs on the same host get
     * different names, e.g. "1: Quarantine files on ws01" then "2: Quarantine files on ws01".
     */
    private final AtomicInteger counter = new AtomicInteger(1);

    /**
     * Each public run method returns the uid of the TaskInstance that the job runner created.
     */
    public String runQuarantine(String user, String deviceId,
                                String filePath, String quarantinePath, boolean alertWhenDone) {
        return run(QuarantineAction.QUARANTINE, user, deviceId, filePath, quarantinePath, alertWhenDone);
    }

    public String runRevert(String user, String deviceId,
                            String filePath, String quarantinePath, boolean alertWhenDone) {
        return run(QuarantineAction.UNQUARANTINE, user, deviceId, filePath, quarantinePath, alertWhenDone);
    }

    public String runDelete(String user, String deviceId,
                            String filePath, String quarantinePath, boolean alertWhenDone) {
        return run(QuarantineAction.DELETE, user, deviceId, filePath, quarantinePath, alertWhenDone);
    }

    /**
     * Passes an empty group name and -1 as the search result id, where runBulkActions passes a
     * group name and the selected result's id. In updateResult, a non-positive id selects the
     * update of every result for the device and path, and an empty group name means no email
     * grouping.
     */
    private String run(QuarantineAction action, String user, String deviceId,
                       String filePath, String quarantinePath, boolean alertWhenDone) {
        TaskInstance ret = jobRunner.runQuarantineCommand(user, deviceId, action,
                filePath, quarantinePath, alertWhenDone,"", -1L);
        return ret.getUid();
    }

    /**
     * Returns false only when the device id is unknown, and true otherwise, even if no
     * notification was sent. One notification is posted for each stored result whose task instance
     * still exists, so a file found by three tasks produces three notifications.
     */
    public boolean requestRevert(String deviceId, String filePath, String quarantinePath, boolean alertWhenDone) {
        Optional<DeviceRegistration> opt = endpointService.getDeviceFromId(deviceId, true);
        if(!opt.isPresent()) {
            LOG.log(Level.WARNING, "Can't find device to process revert request {0}", deviceId);
            return false;
        }
        DeviceRegistration reg = opt.get();
        
        List<SearchResultStored> srs = resultsManager.getResultsForDeviceAndFilePath(deviceId, filePath, BaseResult.searchAndRealtimeTypes());
        for(SearchResultStored sr : srs) {
            String taskInstanceId = sr.getTaskInstanceId();
            Optional<TaskInstance> tiOpt = taskManager.getTaskInstanceFromId(taskInstanceId);
            if(tiOpt.isPresent()) {
                // The report link is scoped to this device and filtered to QUARANTINED results.
                ServerUIDetails uidetails = getUIDetails(deviceId, ResultStatus.QUARANTINED);
                String url = uidetails.getIndividualReportsUrl();
                
                // The URL is put into the anchor as is. The filename is reduced to its last path
                // segment and HTML-escaped before it enters the HTML body, e.g. "/data/a&b.txt"
                // becomes "a&amp;b.txt".
                url = "<a href="+url+">Click Here To View Device Report</a>";
                String filename = HtmlEscapers.htmlEscaper().escape(Paths.get(filePath).getFileName().toString());
                Notification n = new Notification("Request to revert file",
                    "Please revert file "+filename+
                    "<br/>On "+reg.getDeviceDescription()+
                    "<br/>Found by "+tiOpt.get().getDisplayName()+
                    "<br/>"+url,
                    NotificationType.INFO);
                NotificationEvent ev = NotificationEvent.createForUserAndAllAdmins(tiOpt.get().getCreatedBy(), n);
                MessageBus.getBus().post(ev);
            }
        }
        return true;
    }

    /**
     * Synchronized, so the in-flight completion checks and the pending email map are changed by
     * one reported result at a time. Status changes happen only on success, but the audit and
     * job-done events are posted for every result, whatever its success or type.
     */
    public synchronized void updateResult(QuarantineResult result) {
        boolean alldone = false;
        List<SearchResultStored> srs = new ArrayList<>();
        if(result.getSearchResultId() > 0L) {
            //a search result id means only that one result is modified,
            //otherwise all results for the device and file path are
            Optional<SearchResultStored> opt = resultsManager.getResultById(result.getSearchResultId());
            // If the id is positive but no stored result is found, the list stays empty and
            // alldone stays false. The alert step below still runs with no results changed.
            if(opt.isPresent()) {
                srs.add(opt.get());
            }
            for(SearchResultStored sr : srs) {
                inFlight.doneInFlightQuarantine(sr, result);
                // With at most one result in the list, alldone reflects whether every quarantine
                // job of that result's task instance has now finished.
                if(inFlight.allJobsCompleteForQuarantine(sr.getTaskInstanceId())) {
                    alldone = true;
                }
            }
        } else {
            alldone = true;
            srs = resultsManager.getResultsForDeviceAndFilePath(result.getDeviceId(), result.getFilePath(), BaseResult.searchAndRealtimeTypes());
        }

        // A result has a single type, so at most one of these three branches applies. An unmatched
        // type changes no stored result.
        if (result.isSuccess()) {
            if (result.getType().equals(QuarantineResult.TYPE.QUARANTINED)) {
                markResultsInQuarantine(result, srs, alldone);
            }
            if (result.getType().equals(QuarantineResult.TYPE.DELETED)) {
                markResultsDeleted(result, srs, alldone);
            }
            if (result.getType().equals(QuarantineResult.TYPE.REVERTED)) {
                markResultReverted(result, srs, alldone);
            }
        }

        MessageBus.getBus().post(new QuarantineResultAuditEvent(result));
        MessageBus.getBus().post(new QuarantineJobDoneEvent(result));
    }

    /**
     * Each result is updated in three places, in this order: the match status, the stored result
     * itself, and the event history. Only then is the alert raised once for the whole call.
     */
    private void markResultsInQuarantine(QuarantineResult result, List<SearchResultStored> srs, boolean alldone) {
        for (SearchResultStored sr : srs) {
            sr.setQuarantined(true);
            sr.setQuarantinePath(result.getQuarantinePath());
            sr.setQuarantined(true);
            matchesManager.setStatus(sr, ResultStatus.QUARANTINED, ResultStatusReason.NONE, "");
            resultsManager.update(sr);
            eventHistoryStore.setStatus(taskManager, sr, ResultStatus.QUARANTINED, ResultStatusReason.NONE, "");
        }

        String deviceId = result.getDeviceId();
        ServerUIDetails uidetails = getUIDetails(deviceId, ResultStatus.QUARANTINED);

        String title = BrandingStrings.PRODUCT_NAME + " Quarantine";
        String body = result.getFilePath() + " has been quarantined";
        alertEndpoint(deviceId, title, body, uidetails, alldone, result.getGroupName());
    }

    private void markResultsDeleted(QuarantineResult result, List<SearchResultStored> srs, boolean alldone) {
        for (SearchResultStored sr : srs) {
            sr.setQuarantined(false);
            // The marker path tells a deleted result apart from a reverted one, which gets an
            // empty path, since both end as CONFIRMED_RESOLVED with quarantined false.
            sr.setQuarantinePath("#DELETED#");
            sr.setQuarantined(false);
            matchesManager.setStatus(sr, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.DELETED_FROM_QUARANTINE, "");
            resultsManager.update(sr);
            eventHistoryStore.setStatus(taskManager, sr, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.DELETED_FROM_QUARANTINE, "");
        }

        String deviceId = result.getDeviceId();
        // The link for a deletion is filtered to QUARANTINED results, while the link for a revert
        // below uses CONFIRMED_RESOLVED.
        ServerUIDetails uidetails = getUIDetails(deviceId, ResultStatus.QUARANTINED);

        String title = BrandingStrings.PRODUCT_NAME + " Quarantine";
        String body = result.getFilePath() + " has been deleted from quarantine";
        alertEndpoint(deviceId, title, body, uidetails, alldone, result.getGroupName());
    }

    private void markResultReverted(QuarantineResult result, List<SearchResultStored> srs, boolean alldone) {
        for (SearchResultStored sr : srs) {
            sr.setQuarantined(false);
            sr.setQuarantinePath("");
            sr.setQuarantined(false);
            matchesManager.setStatus(sr, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REVERTED_FROM_QUARANTINE, "");
            resultsManager.update(sr);
            eventHistoryStore.setStatus(taskManager, sr, ResultStatus.CONFIRMED_RESOLVED, ResultStatusReason.REVERTED_FROM_QUARANTINE, "");
        }

        String deviceId = result.getDeviceId();
        ServerUIDetails uidetails = getUIDetails(deviceId, ResultStatus.CONFIRMED_RESOLVED);

        String title = BrandingStrings.PRODUCT_NAME + " Quarantine";
        String body = result.getFilePath() + " has been released from quarantine";
        alertEndpoint(deviceId, title, body, uidetails, alldone, result.getGroupName());
    }

    /**
     * Email bodies of finished subtasks, keyed by group name, held until the group's final result.
     * The map is a plain HashMap and is only reached through the synchronized updateResult.
     */
    private Map<String, List<String>> messages = new HashMap<>();
    /**
     * An empty group name is logged and dropped, so on that path the body is neither queued nor
     * emailed.
     */
    private void addToMessages(String groupname, String msg) {
        if(groupname.isEmpty()) {
            LOG.warning("Empty groupname in addMessage?");
            return;
        }
        if(!messages.containsKey(groupname)) {
            messages.put(groupname, new ArrayList<>());
        }
        messages.get(groupname).add(msg);
    }
    /**
     * Joins the queued bodies with newlines, appends lastMsg, and removes the group so the next
     * bulk run starts empty. For example, queued "a has been quarantined" and "b has been
     * quarantined" with lastMsg "c has been quarantined" gives the three lines in that order. If
     * there is no group or nothing is queued, lastMsg alone is returned.
     */
    private String getMessages(String groupname, String lastMsg) {
        if(groupname.isEmpty()) {
            return lastMsg;
        }
        if(!messages.containsKey(groupname)) {
            return lastMsg;
        }
        List<String> parts = messages.get(groupname);
        StringBuilder builder = new StringBuilder();
        for(String part : parts) {
            builder.append(part).append("\n");
        }
        builder.append(lastMsg);
        messages.remove(groupname);
        return builder.toString();
    }
    /**
     * Email and popup are handled independently. Email is sent only when some email method is
     * configured: on the final result it carries every queued body, otherwise the body is queued
     * for later. A popup is sent for every result straight away and carries only this result's
     * body.
     */
    private void alertEndpoint(String deviceId, String title, String body, ServerUIDetails uidetails, boolean alldone, String groupname) {
        ConfiguredAlertMethods alertingMethods = alertingController.getConfigSettings();
        if (alertingMethods.hasAnyEmail()) {
            if(alldone) {
                // A second settings fetch is switched off for popups so this message goes by email
                // only. alertingMethods is still read for the popup check below.
                ConfiguredAlertMethods justEmail = alertingController.getConfigSettings();
                justEmail.setAlertByPopup(false);
                AlertServerMessage msg = new AlertServerMessage(justEmail,
                        new AlertMsg(title, getMessages(groupname, body)), uidetails);
                alertingController.alertEndpoint(deviceId, msg);
            } else {
                addToMessages(groupname, body);
            }
        }
        if (alertingMethods.isAlertByPopup()) {
            // A fresh ConfiguredAlertMethods with only the popup flag set, so this message is not
            // emailed a second time.
            ConfiguredAlertMethods justEndpoint = new ConfiguredAlertMethods();
            justEndpoint.setAlertByPopup(true);
            AlertServerMessage msg = new AlertServerMessage(justEndpoint,
                    new AlertMsg(title, body), uidetails);
            alertingController.alertEndpoint(deviceId, msg);
        }
    }

    /**
     * Takes the base UI details from ProxySettings and scopes them to the device and a single
     * status filter.
     */
    private ServerUIDetails getUIDetails(String deviceId, ResultStatus rs) {
        List<ResultStatus> status = new ArrayList<>();
        status.add(rs);
        ServerUIDetails uidetails = ProxySettings.getUIDetails(null);
        return new ServerUIDetails(uidetails, deviceId, status);
    }

    /**
     * Resolves the id given by the quarantine view into task instance ids. A null or empty id
     * gives an empty list. A template id of type UNIFIED_SEARCH gives its latest instances,
     * including partial ones. A template of any other command type gives an empty list. An id that
     * is not a template is kept only if it is an instance of the real-time protect template.
     */
    private List<String> getTaskIdsForBulkQuarantined(String taskId) {
        List<String> taskIds = new ArrayList<>();
        if (taskId != null && !taskId.isEmpty()) {
            TaskTemplate tt = taskManager.getTemplateFromId(taskId);
            if(tt == null) {
                //could be an id of a real time protect, so find the template for that
                tt = taskManager.getRealTimeProtectTemplate();
                List<String> rtInstances = tt.getInstanceIds();
                if(rtInstances.contains(taskId)) {
                    taskIds = Collections.singletonList(taskId);
                }
            } else {
                if (tt.getCommandType().equals(BaseCommand.CommandType.UNIFIED_SEARCH)) {
                    taskIds = taskManager.getLatestUnifiedSearchTasksWithPartial(taskId);
                }
            }
        }
        return taskIds;
    }

    public QuarantinedResultsPage getPageOfQuarantineResults(QuarantinedDataSliceRequest req) {
        QuarantinedResultsPage ret = new QuarantinedResultsPage();
        List<String> taskIds = getTaskIdsForBulkQuarantined(req.getTaskTemplateId());
        // An empty list covers both an unknown id and a template with no usable instances, and it
        // ends the request before any query runs.
        if(taskIds.isEmpty()) {
            ret.fail("no tasks found ");
            return ret;
        }
        String filter = req.getFilter() == null ? null : req.getFilter();
        // PageRequest numbers pages from zero, so req.getPage() of 0 is the first page.
        Pageable pageable = PageRequest.of(req.getPage(), req.getSize());
        Page<DTOResultIdAndPath> srs = resultsManager.
                getPagedResultsIdForDeviceAndTaskIds(req.getDeviceId(), taskIds, filter, req.isShowQuarantined(), pageable);

        ret.setPageParts(srs);

        // Rows whose result and task still have a quarantine action in flight are flagged, so the
        // view can show them as pending.
        for(DTOResultIdAndPath dto : srs.toList()) {
            QuarantinedDataPoint dp = new QuarantinedDataPoint(dto);
            if(inFlight.hasInFlightQuarantine(dto.getId(), dto.getTaskId())) {
                dp.setHasInFlight(true);
            }
            ret.getData().add(dp);
        }
        return ret;
    }

    /**
     * Returns the group name that tracks the subtasks, or null if the device is unknown or a
     * selected result cannot be found.
     */
    public InFlightName runBulkActions(String name, QuarantineBulkCommand bulkCommand) {
        String deviceId = bulkCommand.getDeviceId();
        Optional<DeviceRegistration> regOpt = endpointService.getDeviceFromId(deviceId, false);
        if(regOpt.isEmpty()) {
            LOG.log(Level.WARNING, "device not found for quarantine action {0}", deviceId);
            return null;
        }
        QuarantineAction act = bulkCommand.getAction();
        // getAndIncrement is atomic, so concurrent bulk runs never share a number.
        int count = this.counter.getAndIncrement();

        //the counter keeps each group name unique
        InFlightName groupName;
        // The name is built from the counter value, the action and the host, e.g. count 3 with
        // DELETE on ws01 gives "3: Delete Quarantined files on ws01".
        switch(act) {
            case DELETE:
                groupName = new InFlightName(count+": Delete Quarantined files on "+regOpt.get().hostNameOrCloudHost());
                break;
            case QUARANTINE:
                groupName = new InFlightName(count+": Quarantine files on "+regOpt.get().hostNameOrCloudHost());
                break;
            case UNQUARANTINE:
                groupName = new InFlightName(count+": Revert Quarantined files on "+regOpt.get().hostNameOrCloudHost());
                break;
            default:
                groupName = null;
                break;
        }

        List<TaskInstance> instances = new ArrayList<>();
        for(QuarantinedDataPoint dp : bulkCommand.getDatapoints()) {
            //NOTE: we are creating multiple tasks here. - a subtask for each of the datapoints selected
            Optional<SearchResultStored> srOpt = resultsManager.getResult(dp.getSearchResultId());
            if(srOpt.isEmpty()) {
                LOG.log(Level.WARNING, "no search result for quarantine action? {0}", dp.getSearchResultId());
                // This return comes before any chunk is run, so no task from this call reaches the
                // device.
                return null;
            }
             // Each subtask gets the group name and the result id. updateResult reads the same two
             // values from the QuarantineResult to mark in-flight entries done and to group the
             // emails.
             TaskInstance inst = actionsCreator.createQuarantineTask(name, dp.getTaskId(),
                        act, dp.getFilePath(), dp.getQuarantinedPath(), groupName.getName(),dp.getSearchResultId());
            instances.add(inst);
            // Registering the result under the group lets getPageOfQuarantineResults flag its row
            // and lets updateResult tell when the group is finished.
            inFlight.addInFlightQuarantine(groupName, srOpt.get());
        }
        //run the tasks on the device in chunks of 10
        List<List<TaskInstance>> chunks = Lists.partition(instances, 10);
        for(List<TaskInstance> chunk : chunks) {
            jobRunner.runMultipleTasksOnDevice(regOpt.get(), taskManager.getPerformActionsTemplate(), chunk);
        }
        return groupName;
    }

    /**
     * Collects endpoint and fileserver devices whose latest search or real-time instances, partial
     * ones included, have a routable config with an endpoint search. Devices with neither kind are
     * skipped, and the list is sorted by the natural order of DeviceWithActionableTasks.
     */
    public List<DeviceWithActionableTasks> getActionableDevices() {
        List<DeviceWithActionableTasks> ret = new ArrayList<>();
        List<DeviceRegistration> devices = deviceService.getDevicesOfTypes(DeviceType.getEndpointAndFileserverTypes());
        for(DeviceRegistration dr : devices) {
            List<SmallDetails> search = new ArrayList<>();
            List<SmallDetails> rt = new ArrayList<>();

            List<String> tasks = taskManager.getLatestInstancesSearchAndRealtimeForDeviceWithPartial(dr.getDeviceId());
            for(String instanceId : tasks) {
                Optional<TaskInstance> tiOpt = taskManager.getTaskInstanceFromId(instanceId);
                if(tiOpt.isPresent()) {
                    TaskInstance ti = tiOpt.get();
                    Optional<IRouteableSearchConfig> routeable = ti.getCommand().getRoutableConfig();
                    if(routeable.isPresent() && routeable.get().hasAnyEndpointSearch()) {
                        // Real-time entries use the instance id, which matches the real-time
                        // fallback in getTaskIdsForBulkQuarantined.
                        if(ti.getCommandType().equals(BaseCommand.CommandType.PROTECT)) {
                            rt.add(new SmallDetails(ti.getUid(), ti.getDisplayName(),
                                    ti.getCreated(), "", false));
                        } else {
                            // Search entries use the parent template's id, which
                            // getTaskIdsForBulkQuarantined expands back into that template's
                            // latest unified search instances.
                            TaskTemplate templ = taskManager.getTemplateFromId(ti.getParentTemplateId());
                            search.add(new SmallDetails(templ.getUid(), templ.getDisplayName(),
                                    templ.getCreated(), "", false));
                        }
                    }
                }
            }
            if(search.isEmpty() && rt.isEmpty()) {
                continue;
            }
            DeviceWithActionableTasks dat = new DeviceWithActionableTasks();
            dat.setDeviceId(dr.getDeviceId());
            dat.setDeviceName(dr.hostNameOrCloudHost());
            dat.setRtTasks(rt);
            dat.setSearchTasks(search);
            ret.add(dat);
        }
        Collections.sort(ret);
        return ret;
    }
}
