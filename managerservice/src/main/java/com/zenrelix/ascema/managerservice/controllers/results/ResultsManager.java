/*
 * Stores and serves scan results for the manager service, and applies status changes and alerts to
 * them. Read queries are handed to the result store, the data-point manager and the task manager.
 * processSearchResult is the ingest path: it maps cloud users to ids, then reuses or merges with
 * an existing row for the same task, device, file and sub path, or stores a new one. It then
 * carries times-found and statuses forward from earlier instances of the same template, alerts
 * realtime results when needed, creates deferred actions and posts an audit event. Status-change
 * calls update matches per task id, record audit and history, and may run automatic undo once
 * every acted-on match is confirmed resolved.
 */
package com.zenrelix.ascema.managerservice.controllers.results;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.OpenFileServerMessage;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.dto.DTOResult;
import com.zenrelix.ascema.managerdomain.dto.DTOResultIdAndPath;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerdomain.web.results.DataRequest;
import com.zenrelix.ascema.managerevents.ResultsStateChangeEvent;
import com.zenrelix.ascema.managerevents.audit.FileStatusChangeAuditEvent;
import com.zenrelix.ascema.managerevents.audit.ResultStatusChangeAuditEvent;
import com.zenrelix.ascema.managerevents.audit.SearchResultAddedAuditEvent;
import com.zenrelix.ascema.managerpersistence.CloudUserMappingStore;
import com.zenrelix.ascema.managerpersistence.DatabaseCleaner;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.exportdata.IExportData;
import com.zenrelix.ascema.managerpersistence.results.DataPoint;
import com.zenrelix.ascema.managerpersistence.results.DataPointSlice;
import com.zenrelix.ascema.managerpersistence.results.DataPointWithChildren;
import com.zenrelix.ascema.managerpersistence.results.MatchesManager;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointFac;
import com.zenrelix.ascema.managerpersistence.results.datapoint.DataPointManager;
import com.zenrelix.ascema.managerservice.controllers.AlertingController;
import com.zenrelix.ascema.managerservice.controllers.ServerMessagesOutQueue;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.ActionsController;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionsController;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ResultsManager { 
    private final static Logger LOG = Logger.getLogger(ResultsManager.class.getName());
    
    @Lazy
    @Autowired
    private TaskManager taskManager;
    
    @Autowired
    private StoredResultStore resultsStore;    
    
    @Autowired
    private DeviceService endpointService;   
    
    @Autowired
    private EventHistoryStore eventHistoryStore;
    
    @Autowired
    private CloudUserMappingStore cloudUserMappingStore;  

    @Autowired
    AlertingController alertingController;   
 
    @Autowired
    private DataPointFac dpFac;
    
    @Autowired
    MatchesManager matchesManager;
    
    @Autowired
    private DeferredActionsController deferredController;

    @Autowired
    private EntityManager entityManager;
    
    @Autowired 
    private DataPointManager pageCache;        
    
    @Autowired
    private ActionsController actionRunner;    
     
    @Autowired
    private DataSource dataSource;
    
    private final Map<String,MatchingTextEncryptor> encryptorCache = new HashMap<>();    
        
    /**
     * A single thread, so the startup cleanup runs off the initialisation thread and never runs in
     * parallel with itself.
     */
    private final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    
    @PostConstruct
    public void init() throws Exception {
        // The JPA query timeout hint is in milliseconds, so queries through this EntityManager are
        // given 6 seconds.
        entityManager.setProperty("jakarta.persistence.query.timeout", 6000);
        // The returned Future is not kept, so startup neither waits for the cleanup nor sees its
        // outcome.
        cleanupExecutor.submit(()->{
            removeDeadResults();
        });       
    }
   
    /**
     * Finds every distinct task instance id in SEARCH_RESULT_STORED that has no matching UID in
     * TASK_INSTANCE, then deletes all results for each such id through the store. The ids are
     * collected and the connection is closed before any delete starts. An SQL failure while
     * reading is logged and leaves only the ids read so far.
     */
    private void removeDeadResults() {
        List<String> taskIds = new ArrayList<>();
        try (Connection db = dataSource.getConnection()) {
            try (CallableStatement st = db.prepareCall("select distinct TASK_INSTANCE_ID from SEARCH_RESULT_STORED where TASK_INSTANCE_ID NOT IN (select UID from TASK_INSTANCE)")) {
                ResultSet res = st.executeQuery();
                while (res.next()) {
                    String taskInstanceId = res.getString(1);
                    taskIds.add(taskInstanceId);                    
                }                
            }
        } catch (SQLException ex) {
            Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Each id is deleted in its own store call, and a DataAccessException is logged per id, so
        // one failed delete does not stop the remaining ones.
        for (String taskInstanceId : taskIds) {
            LOG.log(Level.INFO, "Remove dead results that have no task instance {0}", taskInstanceId);
            try {
                resultsStore.deleteAllResultsForTaskInstance(taskInstanceId);
            }
            catch (DataAccessException ex) {
                Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Unlike the slice queries below, this one is not wrapped in a read-only transaction here.
     */
    public Stream<IExportData> getExportStream(DataRequest req) {
        return pageCache.getLeafResultsStream(req);
    }

    @Transactional(readOnly = true)
    public List<DataPoint> getSubSlice(DataRequest req) {
        return pageCache.getSubSlice(req);
    }

    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getResultsSlice(DataRequest req) {
        return pageCache.getResultsSlice(req);
    }
    
    /**
     * The task ids come from the latest unified search tasks, including partial and realtime ones.
     * They are not narrowed by any key in req; the filtering is left to getUserIdLatestSlice.
     */
    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getLatestResultsForCloudUser(DataRequest req) {
        List<String> taskIds = taskManager.getLatestUnifiedSearchTasksWithPartialAndRealtime();
        return pageCache.getUserIdLatestSlice(req, taskIds);
    }

    /**
     * The device id is taken from req.getKey(). When the device has no latest search or realtime
     * instances, the method returns empty without querying the slice.
     */
    @Transactional(readOnly = true)
    public Optional<DataPointSlice> getLatestResultsForDevice(DataRequest req) {
        String deviceId = req.getKey();
        List<String> taskIds = taskManager.getLatestInstancesSearchAndRealtimeForDeviceWithPartial(deviceId);
        if (taskIds.isEmpty()) {
            LOG.log(Level.WARNING, "no task instances found for device {0}", deviceId);
            return Optional.empty();
        }
        return pageCache.getDeviceLatestSlice(req, taskIds);
    }

    /**
     * Takes the same task id set as getLatestResultsForCloudUser, narrowed to a single file path.
     */
    @Transactional(readOnly = true)
    public List<DataPoint> getLatestResultsForCloudUserForFilePath(String filePath, DataRequest req) {
        List<String> taskIds = taskManager.getLatestUnifiedSearchTasksWithPartialAndRealtime();
        return pageCache.getUserIdDatapointsForFile(filePath, taskIds, req);
    }

    /**
     * Same device lookup as getLatestResultsForDevice. No instances gives an empty list instead of
     * an empty Optional.
     */
    @Transactional(readOnly = true)
    public List<DataPoint> getLatestResultsForDeviceForFilePath(String filePath, DataRequest req) {
        String deviceId = req.getKey();
        List<String> taskIds = taskManager.getLatestInstancesSearchAndRealtimeForDeviceWithPartial(deviceId);
        if (taskIds.isEmpty()) {
            LOG.log(Level.WARNING, "no task instances found for device {0}", deviceId);
            return Collections.emptyList();
        }
        return pageCache.getDeviceDatapointsForFile(filePath, taskIds, req);
    }

 
    /**
     * Get the result from the repository based on the id provided
     * @param id
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Optional<SearchResultStored> getResultById(Long id) {
        return resultsStore.getStoredResultById(id);
    }   
   
    
    /**
     * Get the ids of the latest instances of search and realtime tasks for the specified device
     * whose job ran to completion.
     * @param deviceId
     */
    public List<String> getLatestInstancesForDeviceWhereJobIsFinished(String deviceId) { 
        List<BaseCommand.CommandType> types = BaseCommand.getSearchAndRTCommandTypes();        
        return taskManager.getLatestInstancesForDeviceWhereJobRanToCompletion(deviceId, types);    
    }

    /**
     * With SUPPORTS, the call joins the caller's transaction if there is one and otherwise runs
     * without a transaction. The same setting is used on the other stored-result readers here.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)    
    public Stream<DTOResult> getResultsInQuarantine(String deviceId) { 
        return resultsStore.getResultsInQuarantine(deviceId);
    } 

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)    
    public Stream<DTOResult> getResultsForTaskInstanceAndDevice(String jobPlanId, String deviceId) {        
        return resultsStore.getSearchResultsForTaskInstanceAndDevice(jobPlanId, deviceId);
    }
    
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Stream<SearchResultStored> getStoredResultsForTaskInstanceAndDevice(String jobPlanId, String deviceId) {        
        return resultsStore.getStoredSearchResultsForTaskInstanceAndDevice(jobPlanId, deviceId);
    }

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Optional<SearchResultStored> getResult(Long id) {
        return resultsStore.getResult(id);
    }
    
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<MatchStored> getMatchesForResult(Long id) {
        return resultsStore.getMatchesForResult(id);
    }    

    /**
     * Get all the search results for the specified task instance for processing.
     * @param instanceId
     */    
    public Stream<SearchResultStored> stream(String instanceId) {
        return resultsStore.stream(instanceId);
    }    

    /**
     * Get a single match by its id. Returns a single file with only one match.
     * @param matchId
     */    
    public Optional<DataPoint> getIndividualMatch(Long matchId) {
        DataPoint leaf = dpFac.getDataPointFromMatchId(matchId, false);
        if (leaf.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(leaf);
    }
    
    /**
     * Builds a three-level tree, root group to intermediate to leaf, holding only the one match,
     * with a child count of 1 at each level. The kind of root follows groupBy, and the root key is
     * taken from the leaf before it is wrapped.
     */
    public Optional<DataPoint> getMatch(Long matchId, GroupBy groupBy, boolean isRetrieval) {
        DataPoint leaf = dpFac.getDataPointFromMatchId(matchId, isRetrieval);
        if (leaf.isEmpty()) {
            return Optional.empty();
        }
        String key = leaf.getTopLevelGroupingKey(groupBy);
        DataPointWithChildren inter = DataPointWithChildren.inter(leaf);
        List<DataPoint> children = new ArrayList<>();
        children.add(leaf);
        inter.setChildren(children);
        inter.setNumChildrenAvailable(1);        
        // Any GroupBy value not listed, including a user grouping, falls through to a user-level
        // root keyed by the leaf's user id.
        DataPointWithChildren rootNode = switch (groupBy) {
            case DEVICE -> DataPointWithChildren.topLevelDevice(key, leaf.getDeviceId());
            case FILE -> DataPointWithChildren.topLevelFile(key, leaf.getLink());
            case PATTERN -> DataPointWithChildren.topLevelPattern(key);
            case NAMED_AREA -> DataPointWithChildren.topLevelNamedArea(key); 
            case REPO_PATH -> DataPointWithChildren.topLevelRepoPath(key); 
            default -> DataPointWithChildren.topLevelUser(key, leaf.getUserId());
        };
        rootNode.addNumChildrenAvailable(1);
        List<DataPoint> allInters = Collections.singletonList(inter);
        rootNode.setChildren(allInters);
        return Optional.of(rootNode);
    }
    
    public long getResultsCountForTaskInstance(String jobPlanId) {
        return resultsStore.getResultCountsForTaskInstance(jobPlanId);
    }
    

    /**
     * Resolves each id to its stored result, marks its matches alerted and records audit and
     * history, and buckets it by cloud area. Google and O365 results are grouped by device into
     * user ids, Atlassian results are grouped by device into results, and all others go into plain
     * device ids. Alerts are sent only after the loop, once per device bucket, so several ids for
     * one device or user give one alert. Returns false if any id could not be resolved, but the
     * resolved ones are still processed.
     */
    public boolean alertManually(String name, Long[] ids, AlertMsg msg, boolean idIsForMatch) {
        boolean ret = true;
        Set<String> deviceIds = new HashSet<>();
        Map<String,Set<String>> deviceToClouduserIds = new HashMap<>();
        Map<String,Set<SearchResultStored>> deviceToSearchResult = new HashMap<>();
        for (Long id : ids) {
            Optional<SearchResultStored> res = Optional.empty();
            // When ids are match ids, the parent result is found through the match's
            // searchResultStoredId. A missing match leaves res empty and is counted as a failure
            // below.
            if (idIsForMatch) {
                Optional<MatchStored> opt = matchesManager.findById(id);
                if (opt.isEmpty()) {
                    LOG.log(Level.WARNING, "No match found for id {0}", id);
                }
                else {                    
                    Long srsId = opt.get().getSearchResultStoredId();
                    res = resultsStore.getResult(srsId);
                }                
            }            
            else {
                res = resultsStore.getResult(id);
            }
            if (res.isPresent()) {                
                SearchResultStored searchResult = res.get();
                NamedArea na = searchResult.getNamedArea();
                CloudPlatformAreaType cloudArea = na.getCloudAreaType();
                if (CloudPlatformAreaType.isGoogle(cloudArea) || CloudPlatformAreaType.isO365(cloudArea)) {
                    if (!deviceToClouduserIds.containsKey(searchResult.getDeviceId())) {
                        deviceToClouduserIds.put(searchResult.getDeviceId(), new HashSet<>());
                    }
                    deviceToClouduserIds.get(searchResult.getDeviceId()).add(searchResult.getUserId());
                }
                else if (CloudPlatformAreaType.isAtlassian(cloudArea)) {
                    if (!deviceToSearchResult.containsKey(searchResult.getDeviceId())) {
                        deviceToSearchResult.put(searchResult.getDeviceId(), new HashSet<>());
                    }
                    deviceToSearchResult.get(searchResult.getDeviceId()).add(searchResult);
                }
                else {
                    deviceIds.add(searchResult.getDeviceId());
                }
                // The status change and audit event come before the detach. After the detach, this
                // EntityManager no longer tracks further changes to the entity.
                matchesManager.setStatusFoundToAlerted(searchResult);                
                MessageBus.getBus().post(new FileStatusChangeAuditEvent(name, "", ResultStatus.ALERTED, ResultStatusReason.PROCESSED, "", searchResult.getTaskInstanceId(), searchResult.getDeviceId(), searchResult.getFilePath()));
                entityManager.detach(res.get());

                // The id recorded in history is the id as passed in, which is a match id when
                // idIsForMatch is true.
                eventHistoryStore.setStatusAlertedManually(taskManager, name, id, searchResult);
            }
            else {
                LOG.log(Level.WARNING, "Failed to find result to manually alert {0}", id);
                ret = false;
            }
        }
        if (!deviceIds.isEmpty()) {
            alertingController.alertMultipleEndpoint(new ArrayList(deviceIds), msg);
        }
        if (!deviceToClouduserIds.isEmpty()) {
            for (Map.Entry<String,Set<String>> entry : deviceToClouduserIds.entrySet()) {
                alertingController.alertMultipleCloudUsers(entry.getKey(), msg, new ArrayList<>(entry.getValue()));
            }
        }
        if (!deviceToSearchResult.isEmpty()) {
            for (Map.Entry<String,Set<SearchResultStored>> entry : deviceToSearchResult.entrySet()) {
                alertingController.alertMultipleAtlassianUsers(entry.getKey(), msg, new ArrayList<>(entry.getValue()));
            }
        }
        return ret;        
    }
    
    
    /**
     * Applies the status to the primary task id and then to each id in otherTaskIds, which may be
     * null. The return value reflects only the primary task. One ResultsStateChangeEvent for the
     * device is posted after all of them are done.
     */
    public boolean setStatusForAllResults(String user, String email, ResultStatus status, ResultStatusReason reason, String customReason, String searchJobInstanceId, String[] otherTaskIds, String deviceId, String filePath,  String subPath) {
        boolean ret = setStatusForAllResultsPriv(user, email, status, reason, customReason, searchJobInstanceId, deviceId, filePath, subPath);
        if (otherTaskIds != null) {
            for (String id : otherTaskIds) {
                setStatusForAllResultsPriv(user, email, status, reason, customReason, id, deviceId, filePath, subPath);
            }            
        }
        MessageBus.getBus().post(new ResultsStateChangeEvent(deviceId));
        return ret;
    }
    
    /**
     * The same results collection is applied to the primary task and to each other task. Only the
     * primary task's outcome is returned, and one state-change event is posted at the end.
     */
    public boolean updateSelecteResultStatus(String user, String email, String taskId, String[] otherTaskIds, String deviceId, Collection<MatchStored> results, String filePath, String subPath) {
        boolean ret = updateSelecteResultStatusPriv(user, email, taskId, deviceId, results,  filePath, subPath);
        if (otherTaskIds != null) {
            for (String id : otherTaskIds) {
                updateSelecteResultStatusPriv(user, email, id, deviceId, results,  filePath, subPath);
            }            
        }
        MessageBus.getBus().post(new ResultsStateChangeEvent(deviceId));
        return ret;
    }       
    
    /**
     * Sets the status on every stored result for the task, device and file. One audit event and
     * one history entry are recorded for the whole file, even when the result list is empty. Only
     * the first result is checked for automatic undo. Returns false only when the store gives
     * null.
     */
    private boolean setStatusForAllResultsPriv(String user, String email, ResultStatus status, ResultStatusReason reason,  String customReason, String searchJobInstanceId, String deviceId, String filePath,  String subPath) {
        List<SearchResultStored> res = resultsStore.getResultsForTaskInstanceAndDeviceAndFile(searchJobInstanceId, deviceId, filePath);
        if (res == null) {
            LOG.log(Level.WARNING, "Failed to find result to update {0}", filePath);
            return false;
        }
        
        for (SearchResultStored sr : res) {
            matchesManager.setStatus(sr, status, reason, customReason);
        }          
        MessageBus.getBus().post(new FileStatusChangeAuditEvent(user, email, status, reason,  customReason, searchJobInstanceId, deviceId, filePath));             
              
        eventHistoryStore.statusChange(taskManager, user, status, reason, customReason, searchJobInstanceId, deviceId, filePath , subPath);        
        
        if (!res.isEmpty()) {        
            possiblyFireUndoAction(user, res.get(0));
        }

        return true;
    }    
        
    /**
     * Returns false without auditing when the task has no results for the file. For each result,
     * matchesManager.update reports which matches changed, and audit plus history are written only
     * for a non-empty change set. Returns true if any result changed, yet the first result is
     * checked for undo either way.
     */
    private boolean updateSelecteResultStatusPriv(String user, String email, String taskId, String deviceId, Collection<MatchStored> results, String filePath,  String subPath) {
        List<SearchResultStored> brs = resultsStore.getResultsForTaskInstanceAndDeviceAndFile(taskId, deviceId, filePath);
        if (brs.isEmpty()) {
            LOG.warning("Can't find results to update");
            return false;
        }
        boolean ret = false;
        for (SearchResultStored toChange : brs) {        
            MatchesManager.MatchesAndChanged mAndS = matchesManager.update(toChange, results, filePath, subPath);                       
            if (!mAndS.changed().isEmpty()) {
                MessageBus.getBus().post(new ResultStatusChangeAuditEvent(user, email, taskId, deviceId, mAndS.changed(), filePath));
                eventHistoryStore.statusChange(taskManager, user, taskId, deviceId, mAndS.changed() , filePath , subPath);   
                ret = true;
            } 
        }
        possiblyFireUndoAction(user, brs.get(0));
        return ret;
    }

    /**
     * Automatic undo runs only when every acted-on match sharing this result's device and
     * actionable id is CONFIRMED_RESOLVED. For a PROTECT instance only that instance is searched;
     * otherwise the latest unified search instances of its parent template are searched. Undo also
     * needs the instance to allow automatic undo and to have actions for the result's named area.
     * Then runAutomaticUndo is called once per gathered result that has performed an action.
     */
    private void possiblyFireUndoAction(final String user, SearchResultStored sr) {
        if (!sr.isHasPerformedAction()) {
            return;
        }
        if (sr.getActionableId() == null || sr.getActionableId().isEmpty()) {
            return;
        }
        // The result's job id is used as the task instance id for this lookup.
        String taskId = sr.getJobId();
        Optional<TaskInstance> ti = taskManager.getTaskInstanceFromId(taskId);
        if (ti.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to find task instance for undo {0}", taskId);
            return;
        }

        List<SearchResultStored> allThisActionableId = new ArrayList<>();
        TaskInstance instance = ti.get();
        List<String> allTaskInstanceIds = new ArrayList<>();
        if (instance.getCommandType().equals(BaseCommand.CommandType.PROTECT)) {
            allTaskInstanceIds.add(instance.getUid());
        } else {
            allTaskInstanceIds = taskManager.getLatestUnifiedSearchTasksWithPartial(ti.get().getParentTemplateId());
        }

        Set<String> checked = new HashSet<>();
        for (String instId : allTaskInstanceIds) {
            List<SearchResultStored> allThisTask = resultsStore.getResultsForTaskInstanceAndDeviceAndActionableId(instId, sr.getDeviceId(), sr.getActionableId());
            allThisActionableId.addAll(allThisTask);
            for (SearchResultStored srs : allThisTask) {
                if (srs.isHasPerformedAction()) {
                    for (MatchStored match : matchesManager.getAllResultsList(srs.getId())) {
                        // The first match seen for a location and confirm path decides. The key is
                        // added only after that match passes the check, and a later match with the
                        // same key is skipped whatever its status. For example, if location 12
                        // with confirm path P is resolved in one instance, the same key in another
                        // instance counts as resolved even while it is FOUND.
                        String matchUniqueHopefully = String.valueOf(match.getLocation()) + srs.getConfirmPath();
                        if (!checked.contains(matchUniqueHopefully) && !match.getStatus().equals(ResultStatus.CONFIRMED_RESOLVED)) {
                            return;
                        }
                        checked.add(matchUniqueHopefully);
                    }
                }
            }
        }
        LOG.log(Level.INFO, "all confirmed resolved for {0}", sr.getActionableId());

        TaskInstance inst = ti.get();
        if (!inst.isAutomaticUndoActions()) {
            return;
        }
        boolean hasActions = inst.hasActions(sr.getNamedArea());
        if (!hasActions) {
            return;
        }
        LOG.log(Level.INFO, "Fire automatic undo command for {0}", sr.getFilePath());
        for (SearchResultStored srs : allThisActionableId) {
            if (srs.isHasPerformedAction()) {
                actionRunner.runAutomaticUndo(user, srs, inst);
            }
        }
    }     

    /**
     * Returns true once the result is stored or merged and all follow-up steps ran; any exception
     * gives false. The cloud user id is set before the lookups, so stored and reused rows carry
     * the mapped id.
     */
    public boolean processSearchResult(SearchResult sr) {
        try {             
            String filePath = sr.getFilePath();
            sr = updateForCloudUserId(sr);
            SearchResultStored toStore = null; 
            boolean alertRt = true;
            // A search result reuses an existing row for the same job, device, file and sub path
            // only when identicalResultsApartFromDates holds. The loop stops at the first such
            // row, and a reused row gets no new history entry.
            if (BaseResult.ResultType.SEARCH_RESULT.equals(sr.getResultType())) {
                List<SearchResultStored> existingResults = resultsStore.getResultsForTaskInstanceAndDeviceAndFileAndSubPath(sr.getJobId(), sr.getDeviceId(), sr.getFilePath(), sr.getSubPath());                
                if (!existingResults.isEmpty()) {
                    Iterator<SearchResultStored> iter = existingResults.iterator();
                    while (iter.hasNext() && toStore == null) {
                        SearchResultStored existing = iter.next();
                        if (identicalResultsApartFromDates(sr, existing)) {
                            LOG.log(Level.INFO, "{0} {1} already found", new Object[]{sr.getFilePath(), sr.getSubPath()});  
                            toStore = existing;
                        }                        
                    }
                }
            }
            else if (BaseResult.ResultType.RT_PROTECT_RESULT.equals(sr.getResultType())) {
                // There should be at most one realtime row per file and sub path. Extra rows are
                // logged as severe, but processing goes on, and only the first row is merged
                // because toStore is set inside the loop.
                List<SearchResultStored> existingRTResults = resultsStore.getResultsForTaskInstanceAndDeviceAndFileAndSubPath(sr.getJobId(), sr.getDeviceId(), sr.getFilePath(), sr.getSubPath()); 
                if (existingRTResults.size() > 1) {
                    LOG.log(Level.SEVERE, "should only have one rt result for {0} {1}", new Object[]{sr.getFilePath(), sr.getSubPath()});
                }
                if (!existingRTResults.isEmpty()) {
                    Iterator<SearchResultStored> iter = existingRTResults.iterator();
                    while (iter.hasNext() && toStore == null) {
                        SearchResultStored existing = iter.next();
                        // can just replace and update all this information on the new exiting 
                        boolean hasPerformedAction = sr.getActionResult().getStatus().equals(ActionResult.ActionResultType.OK);
                        boolean hasIgnoredAction = sr.getActionResult().getStatus().equals(ActionResult.ActionResultType.IGNORED);
                        existing.setHasIgnoredAction(hasIgnoredAction);
                        existing.setHasPerformedAction(hasPerformedAction);
                        existing.setConfirmPath(sr.getConfirmPath());
                        List<MatchStored> existingMatches = resultsStore.getMatchesForResult(existing.getId());                                                   
                        Map<String,BaseMatchStored> statusreasons = new HashMap<>();
                        AtomicBoolean oneAlerted = new AtomicBoolean(false);
                        existingMatches.forEach(pmr -> {
                            // Old matches are keyed by the digest's string form followed by the
                            // location, for example digest d at location 7 gives d7. New matches
                            // are looked up by their hash plus location.
                            statusreasons.put(String.valueOf(pmr.getMatchingTextDigest()) + Integer.toString(pmr.getLocation()), pmr);
                            // if one status was alerted we need to be more careful, as we might also
                            // reset the status of new location matches harming them
                            // however lots of locations can't be altered now
                            if (pmr.getStatus().equals(ResultStatus.ALERTED)) {
                                oneAlerted.set(true);
                            }
                        });
                        // TODO we should limit results being displayed if restart option is alerted, otherwise might have too many matches to alert
                        alertRt = oneAlerted.get() ? false : true;
                        sr.getResults().forEach(pm -> {
                            String matchingTextDigest = pm.getMatchingTextDigest().hash();
                            if (statusreasons.containsKey(matchingTextDigest+Integer.toString(pm.getLocation()))) {
                                BaseMatchStored previous = statusreasons.get(matchingTextDigest+Integer.toString(pm.getLocation()));                                
                                // A previous status carries over only when it is not FOUND and its
                                // reason is not REDACTED. For example, a previous
                                // CONFIRMED_RESOLVED match at the same key passes its status,
                                // reason and custom reason to the new match, while a previous
                                // FOUND match leaves the new match's own status as it is.
                                if (!previous.getStatus().equals(ResultStatus.FOUND) && !previous.getResultStatusReason().equals(ResultStatusReason.REDACTED)) {
                                    pm.setStatus(previous.getStatus());
                                    pm.setResultStatusReason(previous.getResultStatusReason());
                                    pm.setCustomStatusReason(previous.getCustomStatusReason());
                                }   
                            }
                            else if (oneAlerted.get()) {
                                pm.setStatus(ResultStatus.ALERTED);
                                LOG.log(Level.INFO, "new result has existing alert for file {0}", filePath);                                
                            }
                        });                        
                        // The stored matches are swapped for the new ones, which already hold the
                        // carried-over statuses. update then writes the flags and confirm path set
                        // above through the store.
                        resultsStore.replaceResults(existing, sr.getResults());                        
                        toStore = existing;   
                        update(toStore);
                        LOG.info("Append to existing results");
                    }
                }
            }            
            // No reusable row, so a new one is stored. An empty Optional from the store returns
            // false before any history, alert or audit step runs.
            if (toStore == null) {                
                Optional<SearchResultStored> optSrs = resultsStore.storeNewResults(sr);
                if (!optSrs.isPresent()) {
                    return false;
                }
                toStore = optSrs.get();
                eventHistoryStore.addNewResults(taskManager, sr);
                LOG.log(Level.INFO, "Add  {0} results for {1}", new Object[]{toStore.getMatchstored().size(), sr.getFilePath()});
            }
            // We need to update status for new result and possibly alert
            if (BaseResult.ResultType.SEARCH_RESULT.equals(sr.getResultType())) {
                int timesFound = updateStatusForNewResult(toStore);                    
                if (timesFound > 0) {
                    resultsStore.setTimesFound(toStore, timesFound);
                }                    
            }
            if (alertRt && BaseResult.ResultType.RT_PROTECT_RESULT.equals(sr.getResultType())) {
                alertRTResultIfNeeded(toStore);
            }
            // Deferred actions and the added-result audit event are produced for new, reused and
            // merged results alike.
            deferredController.createDeferredActionsFromResult(toStore);
            MessageBus.getBus().post(new SearchResultAddedAuditEvent(toStore));            
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "failed to add result {0}", e);
            return false;
        }
    }
    
    /**
     * Turns the endpoint's confirmed pattern matches into MatchStored objects and sends them
     * through the same per-task update path as a manual selection. The email is empty and the
     * boolean result is dropped.
     */
    void processConfirmResult(ConfirmResult res) {
        List<MatchStored> matches = new ArrayList<>();
        for (PatternMatchResult pm : res.getResults()) {
            matches.add(new MatchStored(pm));
        }
        updateSelecteResultStatus(res.getCreatedBy(), "", res.getSearchTaskId(), res.getOtherTaskIds(), res.getDeviceId(), matches, res.getFilePath(), res.getSubPath());
    }
       
    
    /**
     * Returns the new times-found count, or 0 when there is nothing to carry forward. Matches are
     * auto-alerted only when this device's job is DONE and performs actions automatically. Earlier
     * search or realtime results for the same device, file and sub path are kept only if their
     * instance has the same parent template and a different event date. The last of these in
     * natural order provides the count plus one and the match statuses to copy; for example, a
     * count of 2 there returns 3.
     */
    private int updateStatusForNewResult(SearchResultStored storedResult) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(storedResult.getTaskInstanceId());
        if (!opt.isPresent()) {
            return 0;
        }
        TaskInstance taskInstance = opt.get();
        String templateId = taskInstance.getParentTemplateId();
        
        // Matches are alerted automatically only once the device's job is done and the job performs actions automatically
        Optional<JobDeviceState> jobds = taskInstance.getStateForDevice(storedResult.getDeviceId());
        Optional<Job> job = taskInstance.getExistingJob(storedResult.getDeviceId(), Optional.empty());
        if (jobds.isPresent() && job.isPresent() && jobds.get().getState().equals(JobState.DONE) && job.get().isPerformActionAutomatically()) {
            matchesManager.setStatusFoundToAlertedAuto(storedResult);
        }

        // get sub path, in order to handle a single path searched by two different tasks with two different
        // sub paths in the same identity plan.
        BaseResult.ResultType[] types = BaseResult.searchAndRealtimeTypes();
        List<SearchResultStored> previousResultsForDeviceAndFile = resultsStore.getPreviousResultsForDeviceAndFilePathAndSubPath(storedResult.getTaskInstanceId(), storedResult.getDeviceId(),
                                                                                            storedResult.getFilePath(), storedResult.getSubPath(), types);
        if (previousResultsForDeviceAndFile.isEmpty()) {
            return 0;            
        }
        List<SearchResultStored> previousResults = new ArrayList<>();
        for (SearchResultStored ssr : previousResultsForDeviceAndFile) {
            Optional<TaskInstance> optTi = taskManager.getTaskInstanceFromId(ssr.getTaskInstanceId());                      
            if (!optTi.isPresent()) {
                continue;
            }
            // only results from instances of the same template count
            if (!optTi.get().getParentTemplateId().equals(templateId)) {
                continue;
            }
            // filter out same times found on same date
            if (storedResult.getEventDate().equals(ssr.getEventDate())) {
                continue;
            }            
            previousResults.add(ssr);
        }
        if (previousResults.isEmpty()) {
            return 0;            
        }

        // if search has been run at different times throughout the week
        // TODO may be work to look at task instances rather than different results
        Collections.sort(previousResults);
        SearchResultStored lastInstance = previousResults.get(previousResults.size()-1);
        int ret = lastInstance.getTimesFound() + 1;
        matchesManager.updateResultsFromPrevious(storedResult.getId(), lastInstance);
        // Copying statuses from the previous result can leave every acted-on match confirmed
        // resolved, so the undo check runs here under the user name "from previous".
        possiblyFireUndoAction("from previous", storedResult);        
        return ret;                    
    }
    
    /**
     * Loads the stored matches, stores them on other as a side effect, and compares counts first.
     * Both sides are then sorted into TreeSets and compared pair by pair with compareTo, so any
     * field compareTo ignores has no effect on the outcome.
     */
    public boolean identicalResultsApartFromDates(SearchResult newResult, SearchResultStored other) {
        List<MatchStored> otherMatches = matchesManager.getAllResultsList(other.getId());
        other.setMatchstored(otherMatches);
        if (otherMatches.size() != newResult.getResults().size()) {
            return false;
        }
        // Sort required
        TreeSet<PatternMatchResult> thisresults = new TreeSet<>(newResult.getResults());
        TreeSet<BaseMatchStored> otherresults = new TreeSet<>(otherMatches);       
        Iterator<PatternMatchResult> thisIter = thisresults.iterator();
        Iterator<BaseMatchStored> otherIter = otherresults.iterator();
        while (thisIter.hasNext()) {
            PatternMatchResult t = thisIter.next();
            BaseMatchStored o = otherIter.next();
            if (o.compareTo(t) != 0) {
                return false;
            }
        }
        return true;
    }    
      
    /**
     * The user id is always cleared first, so areas of type NONE or ALFRESCO, and results with no
     * user, end with an empty user id. For other cloud areas, a non-empty user string is replaced
     * by the id that the mapping store returns for it.
     */
    private SearchResult updateForCloudUserId(SearchResult sr) {                    
        sr.setUserId("");
        NamedArea area = sr.getNamedArea();
        CloudPlatformAreaType cloudType = area.getCloudAreaType();
        boolean dontTranslate = cloudType.equals(CloudPlatformAreaType.NONE);
        dontTranslate = dontTranslate || cloudType.equals(CloudPlatformAreaType.ALFRESCO);

        if (!dontTranslate) {
            String user = sr.getUser();
            if (user != null && !user.isEmpty()) {
                String uuid = cloudUserMappingStore.createOrGetUUIDFromEmail(user);
                sr.setUserId(uuid);                
            }        
        }                           
        return sr;
    }        

    /**
     * Unless the request comes from the master, the device must already have a stored search or
     * realtime result for this path. The open-file message is queued for the device, and the call
     * blocks on the queue's future. Returns true only if the status is SENT; interruption or a
     * failed send returns false.
     */
    public boolean openFile(String path, String link, String devId, boolean fromMaster) {
        try {
            if (!fromMaster) {
                List<SearchResultStored> res = resultsStore.getResultsForDeviceAndFilePath(devId, path, BaseResult.searchAndRealtimeTypes());
                if (res == null || res.isEmpty()) {
                    LOG.info("Not opening file we haven't seen");
                    return false;
                }
            }             
            return ServerMessagesOutQueue.Status.SENT.equals(endpointService.getOutQueue().sendMessage(devId, new OpenFileServerMessage(
                    path, link), false).get());
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(ResultsManager.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }    

    /**
     * Follows the match to its parent result and decrypts the stored matching text with an
     * encryptor built from that result's device id. Returns empty when either the match or the
     * result is missing.
     */
    public Optional<String> unRedactMatch(Long matchId) {
        Optional<MatchStored> storedMatchOpt = matchesManager.findById(matchId);
        if (storedMatchOpt.isEmpty()) {
            return Optional.empty();
        }
        MatchStored match = storedMatchOpt.get();
        Optional<SearchResultStored> srOpt = getResultById(match.getSearchResultStoredId());
        if (srOpt.isEmpty()) {
            return Optional.empty();
        }
        SearchResultStored sr = srOpt.get();
        MatchingTextEncryptor enc = new MatchingTextEncryptor(sr.getDeviceId());
        return Optional.of(enc.dec(match.getMatchingText()));
    }
    
    public List<SearchResultStored> getResultsForDeviceAndFilePath(String deviceId, String filePath, BaseResult.ResultType[] searchAndRealtimeTypes) {
        return resultsStore.getResultsForDeviceAndFilePath(deviceId, filePath, searchAndRealtimeTypes);
    }

    /**
     * Used by the realtime merge in processSearchResult to write the changed existing row.
     */
    public SearchResultStored update(SearchResultStored sr) {
        return resultsStore.updateResult(sr);
    }

    /**
     * Passes straight to the store, forwarding the status, reason and from instant as given.
     */
    public void setStatusOnSearchResultsForTest(SearchResultStored existing, ResultStatus status, ResultStatusReason reason, Instant from) {
        resultsStore.setStatusOnSearchResultsForTest(existing, status, reason, from);
    }

    public Iterable<SearchResultStored> getResultsForActionableId(String id) {
        return resultsStore.getResultsForActionableId(id);
    }

    public Iterable<SearchResultStored> getResultsForActionableIdAndTaskId(String actId, String taskId) {
        return resultsStore.getResultsForActionableIdAndTaskId(actId, taskId);
    }

    /**
     * Runs only when the task instance alerts automatically, and picks the alert channel by device
     * type. O365 and Google alert the result's one user id, Alfresco alerts by task uid and
     * device, and Atlassian sends a one-element list holding this result. Any other device type
     * sends nothing. Matches are moved to alerted only when the channel reports success.
     */
    private void alertRTResultIfNeeded(SearchResultStored sr) {        
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(sr.getTaskInstanceId());
        if (!opt.isPresent()) {
            return;
        }
        TaskInstance taskInstance = opt.get();
        if (taskInstance.isAlertAutomatically()) {
            DeviceType type = sr.getDeviceType();  
            Set<String> userIds = new HashSet<>();
            userIds.add(sr.getUserId());
            boolean alerted = false;
            switch (type) {
                case O365, GOOGLE -> 
                    alerted = alertingController.sendAutomatedAlertForCloud(sr.getDeviceId(), userIds, type);                    
                case ALFRESCO -> 
                    alerted = alertingController.sendAutomatedAlertForAlfresco(taskInstance.getUid(), sr.getDeviceId());
                case ATLASSIAN -> {
                    List<SearchResultStored> forAltassian = new ArrayList<>();
                    forAltassian.add(sr);
                    alerted = alertingController.sendAutomatedAlertForAtlassian(taskInstance.getUid(), sr.getDeviceId(), forAltassian, Optional.empty());
                }
                default -> { }
            }                                        
            if (alerted) {
                matchesManager.setStatusFoundToAlertedAuto(sr);                  
            }
        }        
    }

    /**
     * Takes the same inputs, but the store method expects showQuarantined first, so the arguments
     * are reordered.
     */
    public Page<DTOResultIdAndPath> getPagedResultsIdForDeviceAndTaskIds(String deviceId, List<String> taskIds, String filter, boolean showQuarantined, Pageable pageable) {
        return resultsStore.getResultsPageForDeviceAndTaskId(showQuarantined, deviceId, taskIds, filter, pageable);
    }

}
