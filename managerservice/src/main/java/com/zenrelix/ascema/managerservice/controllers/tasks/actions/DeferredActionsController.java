/*
 * Creates, lists, deletes and runs deferred actions, which are stored requests to perform or undo
 * a task's actions on one search result at a later time. New actions come either from a finished
 * search result or from a user's bulk selection, each carrying a due time, a verb, the creator, an
 * encoded host-and-path command and a group name built from the task instance's display name.
 * Running due actions groups them first by group name and then by device, skips actions the
 * in-flight counter still marks as running, filters each result's matches, and builds transient
 * tasks that the job runner receives in chunks of ten. The in-flight collection and its
 * deferred-action counter are the shared state: task creation starts the counter for an action id,
 * and the run loop reads it to decide whether to skip.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks.actions;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTime;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.ActionableDataPoint;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredBulkActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.DeferredActionSummary;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeferredActionsController {
    private static final Logger LOG = Logger.getLogger( DeferredActionsController.class.getName() );
    /**
     * Counter values from 1 to 4 make the run loop skip an action; at 5 or more the counter is
     * cleared and the action is run again.
     */
    private static final int MAX_TIMES_WE_ALLOW_TASK_ALREADY_RUNNING = 5;
    @Autowired
    private EventHistoryStore eventHistoryStore;    
    @Autowired
    @Lazy
    private StoredResultStore resultsStore;
    @Autowired
    private TaskStore taskStore; 
    @Autowired
    JobRunner jobRunner;
    @Autowired
    DeviceService deviceService;
    @Autowired
    private DeferredActionStore deferredActionstore;       
    @Autowired
    private InFlightAndDeferredActionsCollection inFlight;   
    @Autowired
    private PatternService patternService;  
    
    public void update(DeferredAction da){
        deferredActionstore.update(da);
    }
    
    public Optional<DeferredAction> getById(Long deferredId){
        return deferredActionstore.getById(deferredId);
    }
    
    public void remove(DeferredAction da){        
        deferredActionstore.remove(da);
    }
    
    /**
     * Keeps each deferred action with its already loaded search result, so grouping by device and
     * task building do not reload the result.
     */
    private static record DeferredActionSearchResultPair(
        DeferredAction action, SearchResultStored searchResult){}
    
    /**
     * Uses the same name builder as action creation, so only actions created for this instance's
     * current display name are removed; returns the store's removal count.
     */
    public long deleteDeferredActionsForTask(TaskInstance instance){
        String groupName = generateGroupNameForInstance(instance);
        return deferredActionstore.removeByGroupname(groupName);
    }
    
    @Transactional
    public void createDeferredActionsFromResult(SearchResultStored sr) {
        Optional<TaskInstance> taskOpt = taskStore.getTaskInstanceFromId(sr.getTaskInstanceId());
        if(taskOpt.isEmpty()){            
            LOG.log( Level.WARNING, "No task instance? {0}", sr.getTaskInstanceId());
            return;
        }
        
        TaskInstance instance = taskOpt.get(); 
        
        if(!instance.getCommand().hasDeferredActions()){
            return;
        }              
            
        Optional<SearchFilterCommon> opt = instance.getCommand().getCommonFilter();
        if(opt.isEmpty()){
            LOG.log( Level.WARNING, "no config in instance?? {0}", instance.getDisplayName() );
            return;
        }

        ActionCollection actions = opt.get().getActions();
        if(actions.hasActions(sr.getNamedArea())){                
            String groupname = generateGroupNameForInstance(instance);    
            
            DeferredTime defTime = actions.getDeferredTime();
            if(null != defTime){
                // The due instant is computed once here from the task's own deferred time,
                // relative to the moment the result is processed.
                Instant when = defTime.toDateDueFromNow();     

                    DeferredHostAndPathActionsCommand hostAndPathCommand = new DeferredHostAndPathActionsCommand();
                    hostAndPathCommand.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
                    hostAndPathCommand.setIsPerform(true);
                    hostAndPathCommand.setTimeValue(defTime.getValue());
                    hostAndPathCommand.setUnit(defTime.getUnit());

                // Stores the encoded host-and-path command along with the result and the group
                // name, which later ties the action to its instance for grouping and deletion.
                DeferredAction da = new DeferredAction(sr, when, ActionVerb.PERFORM_DEFERED, 
                        instance.getCreatedBy(), hostAndPathCommand.encodeToString(), groupname);
                deferredActionstore.save(da);
                LOG.log(Level.INFO, "created deferred action for {0} due {1}", new Object[]{sr.getFilePath(), when});    
            }
        } 
    }
    
    @Transactional
    public boolean createDeferredBulkActions(String name, DeferredBulkActionsCommand command) {        
        Map<String, Set<String>> taskToActionIds;
        // Select-all expands the selection through the task and result stores. Otherwise a map
        // from task id to actionable ids is built, and duplicates collapse in the set: datapoints
        // (t1,a), (t1,a), (t1,b) give {t1: {a, b}}.
        if(command.isSelectAll()){
            taskToActionIds = ActionsController.getActionIdsFromTaskId(command, taskStore, resultsStore);
        } else {
            taskToActionIds = new HashMap<>();
            for(ActionableDataPoint dp: command.getDatapoints()){
                if(!taskToActionIds.containsKey(dp.getTaskId())){
                    taskToActionIds.put(dp.getTaskId(), new HashSet<>());
                }
                taskToActionIds.get(dp.getTaskId()).add(dp.getActionableId());
            }
        }
                
        for(String taskId: taskToActionIds.keySet()){
            for(String actId: taskToActionIds.get(taskId)){
                // The task is looked up again for every actionable id, and a task id with no
                // instance is skipped without a log.
                Optional<TaskInstance> optTask = taskStore.getTaskInstanceFromId(taskId);
                if(optTask.isPresent()){
                    for(SearchResultStored sr: resultsStore.getResultsForActionableIdAndTaskId(actId, taskId)){
                        TaskInstance task = optTask.get();
                        BaseCommand bcom = task.getCommand();            
                        Optional<SearchFilterCommon> opt = bcom.getCommonFilter();
                        if(opt.isEmpty()){
                            LOG.log(Level.WARNING, "in runHostAndPathActions -no config in instance {0}", task.getDisplayName() );
                        } else {
                            ActionCollection actions = opt.get().getActions();                       
                            
                            String groupname = generateGroupNameForInstance(task);                      
                                    
                            if(actions.hasActions(sr.getNamedArea())){

                                // Unlike the result-based path, the offset comes from the bulk
                                // command, so every action in one call shares the same unit and
                                // value. The due time is still computed per result, so later ones
                                // fall slightly later.
                                DeferredTime defTime = new DeferredTime(command.getUnit(), command.getTimeValue());
                                Instant when = defTime.toDateDueFromNow();                               

                                DeferredHostAndPathActionsCommand hostAndPathCommand = new DeferredHostAndPathActionsCommand();
                                hostAndPathCommand.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
                                hostAndPathCommand.setIsPerform(command.isIsPerform());
                                hostAndPathCommand.setTimeValue(defTime.getValue());
                                hostAndPathCommand.setUnit(defTime.getUnit());

                                // The verb follows the command's perform flag: false gives an undo
                                // action rather than a perform action.
                                ActionVerb method = hostAndPathCommand.isIsPerform() ? ActionVerb.PERFORM_DEFERED : ActionVerb.UNDO_DEFERED;
                                DeferredAction da = new DeferredAction(sr, when, method, task.getCreatedBy(), hostAndPathCommand.encodeToString(), groupname);
                                deferredActionstore.save(da);
                                LOG.log(Level.INFO, "created deferred action for {0} due {1}", new Object[]{sr.getFilePath(), when});    
                            }                           
                        }                                       
                    }
                }
            }
        }          
        return true;
    }
       
    public Iterable<DeferredAction> getAllDeferredActions(){
       return  deferredActionstore.getAll();
    }
    
    public List<DeferredActionSummary> getAllDeferredActionSummary(){
        return deferredActionstore.getAllSummaries();
    }   
    
    /**
     * Returns false when no action has this id; the name is used only in the log line.
     */
    public boolean deleteDeferred(String name, Long id){
        LOG.log(Level.INFO, "delete deferred action {0} by {1}", new Object[]{id, name});          
        
        Optional<DeferredAction> opt = deferredActionstore.getById(id);
       
        if(opt.isPresent()){
            deferredActionstore.remove(opt.get());          
            return true;
        }       
        return false;
    }
    
    public Iterable<DeferredAction> getAllDeferredActionsFromName(String name){
        return deferredActionstore.getAllFromGroupName(name);
    }
    
    /**
     * The principle is used only for logging; the return value is the number of actions removed
     * with this group name.
     */
    public long deleteDeferredByName(String principle, String name){ 
        LOG.log(Level.INFO, "delete deferred actions with groupname {0} by {1}", new Object[]{name, principle});            
        return deferredActionstore.removeByGroupname(name);
       
    }  
    
    @Transactional
    public boolean runMultipleDeferredActions(List<DeferredAction> actions){
        Map<String, List<DeferredAction>>  groupedActions = new HashMap<>();
        for(DeferredAction a: actions){
            if(!groupedActions.containsKey(a.getGroupname())){
                groupedActions.put(a.getGroupname(), new ArrayList<>());
            } 
            groupedActions.get(a.getGroupname()).add(a);            
        }
        
        //todo - refactor - note the number of steps here.
        for(Map.Entry<String, List<DeferredAction>> grouped: groupedActions.entrySet()){
            InFlightName name = new InFlightName(grouped.getKey());
            // Rebuilt for every group, so an action from another group is never batched under this
            // group's in-flight name.
            Map<String, List< DeferredActionSearchResultPair>> deviceIdToAction = new HashMap<>();
            
            for(DeferredAction da: grouped.getValue()){
                // Check if it is already running
                int countOfTimesWeHaveAsked = inFlight.getDeferredActionCounter().hasDeferredActionRunning(da.getId());
                // A positive count means a task was started for this action and the counter has
                // not been cleared since.
                if(countOfTimesWeHaveAsked > 0){
                    LOG.log(Level.INFO, "Deferred action seems to be still running {0} count is {1}", new Object[]{da.getDisplayPath(), countOfTimesWeHaveAsked});
                    if(countOfTimesWeHaveAsked < MAX_TIMES_WE_ALLOW_TASK_ALREADY_RUNNING){
                        LOG.info("Skipping this time");
                        continue;
                    } else {
                        LOG.info("Seen this too many times - assume that the task never returned and run again");
                        // Clears the counter before rerunning; creating the new task starts it
                        // again for this id.
                        inFlight.getDeferredActionCounter().doneDeferredAction(da.getId());
                    }
                }
                
                // When the result is gone, the action only gets a warning and stays in the store,
                // so it is due again on the next scheduler run.
                Optional<SearchResultStored> srOpt = resultsStore.getResult(da.getSearchResultStoredId());
                if(srOpt.isEmpty()){
                    LOG.log(Level.WARNING, "no result to apply deferred action {0}", da.getSearchResultStoredId());
                } else {
                    SearchResultStored sr = srOpt.get();
                    if(deviceIdToAction.containsKey(sr.getDeviceId())){
                        deviceIdToAction.get(sr.getDeviceId()).add(new DeferredActionSearchResultPair(da, sr));
                    } else {
                        List<DeferredActionSearchResultPair> pairs = new ArrayList<>();
                        pairs.add(new DeferredActionSearchResultPair(da, sr));
                        deviceIdToAction.put(sr.getDeviceId(), pairs);
                    }    
                }               
            }
            
            for(Map.Entry<String, List<DeferredActionSearchResultPair>> entry: deviceIdToAction.entrySet()){       
                String deviceId = entry.getKey(); 
                
                // When the device is unknown, no tasks are built for any action on it, and none of
                // their counters are started.
                Optional<DeviceRegistration> regOpt = deviceService.getDeviceFromId(deviceId, false);
                if(regOpt.isPresent()){
                    List<TaskInstance> toRun = createDeferredActionTasks(entry.getValue(), name);
                    runDeferredBatch(regOpt.get(), toRun);
                } else {
                    LOG.log(Level.WARNING, "no device found for id {0}", deviceId);
                }                 
            }
        }        
               
        
        return true;
    }
    
    /**
     * Builds at most one transient task per pair. A perform action keeps only matches with status
     * FOUND or ALERTED, while an undo action keeps every match. For example, statuses FOUND,
     * another status, and ALERTED leave two matches for a perform action. Pairs with no instance,
     * no common filter or no actions for the area produce no task and leave the action stored.
     */
    private List<TaskInstance> createDeferredActionTasks(List<DeferredActionSearchResultPair> pairs, InFlightName name){
        List<TaskInstance> ret = new ArrayList<>();   
        
        for(DeferredActionSearchResultPair pair: pairs){
            SearchResultStored sr = pair.searchResult();
            DeferredAction act = pair.action();
            
            // Matches are loaded through the action's result id, which is the id of the result
            // held in the same pair.
            List<MatchStored> allmatches = resultsStore.getMatchesForResult(act.getSearchResultStoredId());
            
            Optional<TaskInstance> instOpt=  taskStore.getTaskInstanceFromId(sr.getTaskInstanceId());                      
            if(instOpt.isEmpty()){            
                LOG.log( Level.WARNING, "no instance to apply deferred action {0}", sr.getTaskInstanceId());
                continue;
            }            
            
            TaskInstance inst = instOpt.get();            
                        
            BaseCommand instanceCommand = inst.getCommand();    
            
            List<MatchStored> matches = new ArrayList<>();
            boolean isPerform = act.getMethod().equals(ActionVerb.PERFORM_DEFERED);
            if(isPerform){
                for(MatchStored ms: allmatches){
                    ResultStatus status = ms.getStatus();
                    if(status.equals(ResultStatus.FOUND) || (status.equals(ResultStatus.ALERTED))){
                        matches.add(ms);
                    }
                }
            } else {
                matches.addAll(allmatches);
            }
            
            // Removes the action only when the filtering leaves nothing: a perform action whose
            // matches are all resolved, or an undo action whose result has no matches at all.
            if(matches.isEmpty()){
                                // nothing left to do so remove
                LOG.log(Level.INFO, "Nothing to perform in runDeferredAction - all matches resolved for {0}", sr.getFilePath());
                deferredActionstore.remove(act);
            } else {
                Optional<SearchFilterCommon> commonOpt = instanceCommand.getCommonFilter();
                if(commonOpt.isPresent()){
                    ActionCollection actions = commonOpt.get().getActions();
                    
                    // The pattern service expands the kept matches, so the confirm command carries
                    // them together with the result's paths and named area.
                    ConfirmCommand confirm = new ConfirmCommand(inst.getUid(),  new String[]{}, 
                             sr.getDeviceId(), patternService.expandPatternMatches(matches), sr.getFilePath(), 
                             sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());

                    if(actions.hasActions(sr.getNamedArea())){
                        Optional<TaskInstance> ti = createDeferredTask(act,sr, confirm, actions, name);
                        if(ti.isPresent()){
                            ret.add(ti.get());
                        }
                    }
                }
            }
            
        }
        return ret;
    }
    
    /**
     * Writes event history as either actions or an undo before the task exists, so the history
     * entry stays even if the later device lookup fails. When the original instance is missing,
     * the template id falls back to an empty string and the ignore paths to null.
     */
    private Optional<TaskInstance> createDeferredTask(DeferredAction act, SearchResultStored sr, ConfirmCommand confirm, ActionCollection actions, InFlightName name){        
        boolean isPerform = act.getMethod().equals(ActionVerb.PERFORM_DEFERED);          
        if(isPerform){
            eventHistoryStore.addActions(sr, actions.getActionsForArea(sr.getNamedArea()));        
        } else {
            eventHistoryStore.addUndo(sr, actions.getActionsForArea(sr.getNamedArea()));   
        }                 

        ActionIgnorePaths ignorePaths = null;
        String origTaskTemplId = "";           

        Optional<TaskInstance> origInst=  taskStore.getTaskInstanceFromId(sr.getTaskInstanceId());                
        if(origInst.isPresent()){
            origTaskTemplId = origInst.get().getTaskIdForActions();
            ignorePaths = origInst.get().getIgnorePaths();                
        }

        // Each deferred command covers exactly one search result id and carries the deferred
        // action's id and verb.
        DeferredActionCommand defCom = new DeferredActionCommand(sr.toActionData(), 
                actions, confirm, act.getId(), act.getMethod(), 
                origTaskTemplId, Collections.singletonList(sr.getId()),  sr.getDeviceId());

        return createDeferredTaskForBatching(act.getId(), sr, ignorePaths, act.getCreatedBy(), defCom, name);
    }
    
    /**
     * The transient task is built before the device check. An in-flight entry is added and the
     * counter started only when the device exists, so a missing device leaves the counter
     * untouched.
     */
    private Optional<TaskInstance> createDeferredTaskForBatching(Long deferredId, 
            SearchResultStored sr, ActionIgnorePaths ignorePaths, String userName, 
            BaseCommand actcom, InFlightName inFlightName) {        
        TaskTemplate templ = taskStore.getDeferredActionsTemplate();
        TaskInstance plan = TaskInstance.createTransientTask(ignorePaths, userName, actcom, inFlightName.getName(), JobPriority.MEDIUM, templ);
        Optional<DeviceRegistration> regOpt = deviceService.getDeviceFromId(sr.getDeviceId(), false);
        if(regOpt.isEmpty()){
            LOG.log( Level.WARNING, "no device to create deferred task {0}", sr.getDeviceName());    
            return Optional.empty();
        }
        
        // Marks the action as running before the task reaches the job runner. The run loop clears
        // this counter itself only once it reaches the threshold.
        inFlight.addInFlight(inFlightName, sr);
        inFlight.getDeferredActionCounter().startDeferredAction(deferredId);
       
        return Optional.of(plan);
    }
    
    /**
     * Sends the tasks to the device in groups of at most ten, using one template fetched once; for
     * example, 23 tasks become chunks of 10, 10 and 3, which means three calls. It always returns
     * true, and the caller ignores the result.
     */
    private boolean runDeferredBatch(DeviceRegistration dev, List<TaskInstance> instances){
        TaskTemplate templ =  taskStore.getDeferredActionsTemplate();
     
        List<List<TaskInstance>> chunks = Lists.partition(instances, 10);
        for(List<TaskInstance> chunk: chunks){
            jobRunner.runMultipleTasksOnDevice(dev, templ, chunk);
        }
        return true;
    }
    
    /**
     * Both creation paths and deleteDeferredActionsForTask build the group name here, so the three
     * must stay in step for deletion by task to find the rows.
     */
    private String generateGroupNameForInstance(TaskInstance instance){
        return "From Task Instance " + instance.getDisplayName();
    }   
}
