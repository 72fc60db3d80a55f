/*
 * Stores and manages task templates and the run instances made from them, and controls the jobs
 * those instances give to devices. Deleting a template or instance also cancels running device
 * jobs and clears the linked schedule, deferred actions, results and job state. Cancel and pause
 * send server messages to devices through the device service's out queue and record the new job
 * state through the job state manager, while resume builds a fresh job through the job runner.
 * After injection it registers on the message bus for progress events, and on a single background
 * thread it deletes action and deferred-action instances older than seven days or tied to devices
 * that can no longer be found. It also rewrites stored commands on templates and real-time
 * instances when a pattern's context words or a database credential's name change.
 */
package com.zenrelix.ascema.managerservice.controllers.tasks;

import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand.CommandType;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CancelJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.PauseJobServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.DatabaseCredentialStored;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummary;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.WebDbQuery;
import com.zenrelix.ascema.managerdomain.web.WebSavedDatabaseCredentials;
import com.zenrelix.ascema.managerevents.ProgressEvent;
import com.zenrelix.ascema.managerpersistence.AtlassianAppAppConfigurationStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerpersistence.serviceinterfaces.ITaskManager;
import com.zenrelix.ascema.managerpersistence.tasks.LatestTaskInstanceCollection;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.ProxySettings;
import com.zenrelix.ascema.managerservice.controllers.SchedulingService;
import com.zenrelix.ascema.managerservice.controllers.ServerMessagesOutQueue;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionsController;
import com.zenrelix.ascema.managerservice.rest.DataValidation;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class TaskManager implements ITaskManager {
    
    private static final Logger LOG = Logger.getLogger ( TaskManager.class.getName() );
    
    @Autowired
    private TaskStore taskStore;
    
    @Autowired
    private ResultsDeleterService resultsDeleteHelper; 
        
    @Autowired
    @Lazy
    private DeviceService endpointService;
    
    @Autowired
    private AuditLogService auditLog; 
    
    @Autowired
    @Lazy
    JobStateManager jobStateManager;
    
    @Autowired
    private SchedulingService scheduler; 
    
    @Autowired
    private JobRunner jobRunner;
    
    @Autowired
    @Lazy
    AtlassianAppAppConfigurationStore atlassianAppConfigStore; 
    
    @Autowired
    private DeferredActionsController deferredActionsController;
    
    /**
     * One worker thread, so the startup cleanup runs off the thread that builds the bean and never
     * runs twice at the same time. destroy shuts it down.
     */
    private final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();
    
    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        MessageBus.getBus().register(this);
        cleanupExecutor.submit(() -> {
            removeDeadTasks();
        });
    }

    /**
     * Unregisters before shutting down, so no progress events are handled during teardown.
     * shutdown still lets an already submitted cleanup run, but the executor accepts no new work.
     */
    @PreDestroy
    public void destroy() throws Exception
    {
        MessageBus.getBus().unregister(this);
        cleanupExecutor.shutdown();
    }
    
    /**
     * Collects expired or orphaned PERFORM_ACTIONS and PERFORM_DEFERRED_ACTION instances first and
     * deletes them only after both scans. Each removal goes through deleteTaskInstance, so running
     * device jobs are also cancelled, the id is removed from the parent template, and deferred
     * actions, results and job state are cleared.
     */
    private void removeDeadTasks () { 
        try { 
            LOG.info("check for old actions tasks");

            // The cutoff is seven days before now in the system time zone. For example, a run at
            // noon on day 10 removes every instance created before noon on day 3.
            LocalDateTime ld = LocalDateTime.now().minusDays(7);
            Instant lastWeek = ld.atZone(ZoneId.systemDefault()).toInstant();
            List<TaskInstance> toDelete = new ArrayList();
            for ( TaskInstance ti : this.getAllInstances(CommandType.PERFORM_ACTIONS )) { 
                if (ti.getCreated().isBefore ( lastWeek ) ) { 
                      LOG.log ( Level.INFO, "Remove old action created {0} {1}", new Object[] { ti.getCreated(), ti.getDisplayName() } );
                    toDelete.add ( ti);
                    // An instance already marked as too old skips the device check, so age alone
                    // decides its removal.
                    continue; 
                }
                for ( String deviceId : ti.getDeviceIds())  { 
                    // Each device id on the instance is looked up. An empty result for any one of
                    // them marks the whole instance for removal.
                    Optional<DeviceRegistration> opt = endpointService.getDeviceFromId(deviceId, false);
                    if ( opt.isEmpty()) { 
                        LOG.log ( Level.INFO, "remove actions task for deleted agent {0}", ti.getDisplayName());
                        toDelete.add(ti);
                    }
                    
                } 
            }        

            //same for deferred actions
            for ( TaskInstance ti : this.getAllInstances(CommandType.PERFORM_DEFERRED_ACTION)) { 
                // Uses the same seven-day cutoff as the action instances above.
                if (ti.getCreated().isBefore ( lastWeek ) ) { 
                    LOG.log ( Level.INFO, "Remove old deferred action created {0} {1}", new Object[] { ti.getCreated(), ti.getDisplayName() } );
                    toDelete.add ( ti);
                    continue; 
                }
                for ( String deviceId : ti.getDeviceIds()) { 
                    // Uses the same device check as for action instances: one device that can no
                    // longer be found is enough to remove the deferred-action instance.
                    Optional<DeviceRegistration> opt = endpointService.getDeviceFromId(deviceId, false);
                    if ( opt.isEmpty()) { 
                        LOG.log ( Level.INFO, "remove deferred actions task for deleted agent {0}", ti.getDisplayName());
                        toDelete.add ( ti );
                    }
                } 
            }
            for ( TaskInstance ti : toDelete ) { 
                // The audit log records these deletions under the name "db cleaner".
                this.deleteTaskInstance ( "db cleaner", ti.getUid() );
            }
        } catch (Exception ex) {
            // Any exception ends the whole cleanup, and instances collected but not yet deleted
            // stay in the store. The cleanup is submitted only from afterPropertiesSet, so it runs
            // once per startup.
            Logger.getLogger ( TaskManager.class.getName()).log ( Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * Builds the template from the command and stores it before writing the audit entry. The name
     * is not checked here, unlike in renameTemplate. The stored object is also the one returned.
     */
    public TaskTemplate addTemplate( String createdBy, BaseCommand command, String templateName , 
            JobPriority priority,  boolean alertWhenJobIsDone, String actionIgnorePath) {
        
        TaskTemplate t = new TaskTemplate (command, templateName , priority, alertWhenJobIsDone );
        t.setActionIgnorePathsName( actionIgnorePath );
        taskStore.addTemplate ( t);
        auditLog.templateCreated(createdBy,  t );
        return t; 
    }
    
    /**
     * Checks run in order: the new name must not already be used by a template or a real-time
     * instance, and it must pass isValidTemplateName, all before the template is looked up.
     * Returns false at the first check that fails.
     */
    public boolean renameTemplate ( final String templateId , final String newName ) {
        if ( searchOrRTNameExists ( newName)) { 
            LOG.log (Level.WARNING, "Not reanaming, new name already exists {0}", newName );
            return false;
        }
        if ( !isValidTemplateName (newName)) {
            LOG.log (Level.WARNING, "Not reanaming, new name not valid {0}", newName );
            return false;
        }
        
        TaskTemplate existing = getTemplateFromId (templateId );
        if ( existing == null ) {
            LOG.log ( Level.WARNING, "template not found to rename {0}" , templateId) ;
            return false;
        } 
        // The old name is kept before it is overwritten, because instance display names are
        // rewritten from it below.
        String oldName = existing.getDisplayName(); 
        existing.setDisplayName( newName );
        taskStore.update( existing);
        
        for ( TaskInstance ti : getAllInstancesForTemplate( existing.getUid() )) { 
            String displayName = ti.getDisplayName(); 
            // Only instances whose name contains the old template name change, and every
            // occurrence is replaced. For example, with old name "Weekly scan" and new name "Daily
            // scan", an instance named "Weekly scan 3" becomes "Daily scan 3". Instances without a
            // match are not written back.
            if ( displayName.contains (oldName) ) { 
                displayName = displayName.replace( oldName, newName);
                ti.setDisplayName( displayName );
                taskStore.update( ti );
            }
        }
        return true;
    }
    
    /**
     * The audit entry is written first. Then each instance is fully deleted, any schedule is
     * removed, and finally the template itself is deleted. Returns false and changes nothing when
     * the id is unknown.
     */
    public boolean deleteTemplate (final String deletedBy, final String id ) { 
        final TaskTemplate jpt = taskStore.getTemplateFromId(id);
        if ( jpt != null ) {
            
            auditLog.templateDeleted(deletedBy,  jpt ); 
            
            //delete all instances as well
            for ( String instId : new ArrayList<String>( jpt.getInstanceIds())) { 
                // The loop runs over a copy of the instance ids, because each deleteTaskInstance
                // call removes its own id from this template's list and stores the template.
                deleteTaskInstance(deletedBy, instId );
            }
            
            if ( scheduler.getScheduleForTemplate( id ).isPresent()) { 
                LOG.log( Level.INFO, "Remove schedule for task {0}" , jpt.getDisplayName() );
                scheduler.removeSchedule( id);
            }
            // The template is loaded again by id, so the delete acts on the stored copy after the
            // instance deletions above have updated it.
            taskStore.deleteTemplate ( taskStore.getTemplateFromId( id));
            
            return true;
        }
        return false;
    }
    
    /**
     * Stores a template that was changed in place, as renameTemplate and
     * updateDbCredentialsOnTasks do.
     */
    public void updateTemplate ( final TaskTemplate template ) { 
        taskStore.update( template );
    }
    
    public void updateInstance ( final TaskInstance inst ) { 
        taskStore.update( inst ); 
    }
            
    
    /**
     * Templates and real-time instances share one name space for this check. A template is matched
     * by a name lookup in the store, and a real-time instance by an exact, case-sensitive equals
     * on its display name.
     */
    public boolean searchOrRTNameExists ( String name ) { 
        
        boolean ret = templateExists ( name );
        if ( ret) 
            return true; 
        
        List<TaskInstance> tis = this.getAllRTInstances();
        for ( TaskInstance ti : tis ){ 
            if ( ti.getDisplayName().equals (name )) { 
                return true;
            } 
        }
        return false;
    }
    
    public boolean templateExists ( String templatename ) { 
        return null != taskStore.getTemplateByName( templatename );
       
    }
    
    public TaskTemplate getTemplateFromId(final String instanceId) {
        return taskStore.getTemplateFromId(instanceId);
    }
    
    public List<TaskInstance> getAllInstancesForTemplate(final String templateId) {
        return taskStore.getAllInstancesForTemplate ( templateId); 
    }
    
    public Optional<TaskInstance> getTaskInstanceFromId(final String instanceId) {
        return taskStore.getTaskInstanceFromId(instanceId);
    }
    
    /**
     * Returns an empty string, not null, when no instance has this id.
     */
    @Override
    public String getTaskInstanceNameFromId(final String instanceId) {
        Optional<TaskInstance> inst = this.getTaskInstanceFromId(instanceId);
        if (inst.isPresent()) 
            return inst.get().getDisplayName();
        return "";
    }
    
    /**
     * Same lookup as getTaskInstanceFromId, but through the store's uncached path.
     */
    public Optional<TaskInstance> getTaskInstanceFromIdWithoutCache(final String instanceId) {
        return taskStore.getTaskInstanceFromIdWithoutCache(instanceId);
    }
    
    public TaskTemplate getRealTimeProtectTemplate () { 
        return taskStore.getRealTimeProtectTemplate();
    }
    
    public TaskTemplate getPerformActionsTemplate() { 
        return taskStore.getPerformActionsTemplate();
    }
    
    public List<TaskInstance> getAllRTInstances () { 
        return taskStore.getAllRTInstances();
    }
    
    /**
     * Steps run in this order: cancel running device jobs, remove the id from the parent template,
     * write the audit entry, clear deferred actions, delete the instance, then delete its results
     * and job state. Returns false when the id is unknown.
     */
    public boolean deleteTaskInstance( final String deletedBy, final String instanceId) {
        Optional<TaskInstance> instanceOpt = taskStore.getTaskInstanceFromId(instanceId);
        if ( instanceOpt.isPresent() ) { 
                
            TaskInstance instance = instanceOpt.get(); 
            //cancel jobs that are still running for this instance.
            for ( final JobDeviceState state : instance.getDeviceStates()) {
                // Only devices in RUNNING get a cancel message. get() blocks until the out queue
                // returns a status, so deletion waits for each send. The status is not checked,
                // and a failed or interrupted wait is only logged before deletion carries on.
                if ( state.getState().equals(JobState.RUNNING)) { 
                    try {
                        endpointService.getOutQueue().sendMessage(state.getDeviceId(), new CancelJobServerMessage(instanceId), false).get();
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger ( TaskManager.class.getName()).log ( Level.SEVERE, null, ex);
                    }
                }
            }
            
            // The instance id is removed from its parent template, and the template is stored so
            // it no longer lists the instance.
            TaskTemplate templ = taskStore.getTemplateFromId( instance.getParentTemplateId());
            templ.removeInstance(instanceId);
            taskStore.update ( templ );
            auditLog.instanceDeleted(deletedBy,  instance ); 

            //clear deferred actions for this task
            deferredActionsController.deleteDeferredActionsForTask(instance ); 
            
            taskStore.deleteInstance(instance);            
            resultsDeleteHelper.deleteAllResultsForTaskInstance(instance);
            
            jobStateManager.removeAllJobStateForInstance(instance);
            LOG.log(Level.INFO, "Deleted instance {0}", instance.getDisplayName() );
            return true;
        }
        return false;
    }
  
    /**
     * Filters every stored instance by exact command type and returns a new list on each call.
     */
    @Override
    public Iterable<TaskInstance> getAllInstances( final CommandType type) { 
        ArrayList<TaskInstance> ret = new ArrayList<>(); 
        for ( TaskInstance t : taskStore.getAllInstances()) { 
            if ( t.getCommandType().equals( type)) 
                ret.add (t );        
        }
        return ret;
    } 
    
    /**
     * Returns the uids of the latest search instances, including partial ones, grouped per
     * template, followed by the uids of the real-time instances.
     */
    public List<String> getLatestUnifiedSearchTasksWithPartialAndRealtime ()  { 
        List<String> ret = new ArrayList<>();

        LatestTaskInstanceCollection coll = taskStore.getLatestInstances();
        List<List<TaskInstance>> lists = coll.getLatestSearchsTasksWithPartial();
        for ( List<TaskInstance> list : lists)  { 
            for ( TaskInstance ti : list ) { 
                ret.add (ti.getUid());
            }
        }
        ret.addAll ( 
                (Collection) coll.getRealTime().stream().map( e -> e.getUid()).collect(Collectors.toList()));
       
        return ret;
    }
    
    /**
     * Same as the method above, but for one template only and without real-time instances.
     */
    public List<String> getLatestUnifiedSearchTasksWithPartial(final String templateId) {
        List<String> ret = new ArrayList<>();
        LatestTaskInstanceCollection coll = taskStore.getLatestInstances();
        List<TaskInstance> list = coll.getLatestSearchTasksWithPartial(templateId);
        for (TaskInstance ti : list) { 
            ret.add (ti.getUid());
        }
        return ret;
    }
    
    public List<String> getLatestInstancesSearchAndRealtimeForDeviceWithPartial ( final String deviceId) {
        return taskStore.getLatestInstancesSearchAndRealtimeForDeviceWithPartial( deviceId); 
    }
    
    
    /**
     * Check all unified search tasks to see if the latest task for the device did not finish.
     * If this is the case - instruct to run from latest task that did finish. 
     * @param deviceId
     * @param commandTypes
     * @return 
     */
    public List<String> getLatestInstancesForDeviceWhereJobRanToCompletion ( final String deviceId, final List<CommandType> commandTypes ) {
        // The latest-instance collection is fetched once, and every requested command type is read
        // from it.
        final LatestTaskInstanceCollection coll = taskStore.getLatestInstances();
        final List<String> ret = new ArrayList<>( ) ;
        
        for ( final TaskInstance inst : coll.getLatestTasksIncludingPartial( commandTypes )) { 
            final Optional<JobDeviceState> jobOpt = inst.getStateForDevice(deviceId);
            if ( jobOpt.isPresent()) { 
                // When the latest job for this device did not run to completion, the newest
                // instance of the same template where it did is returned instead. PROTECT
                // instances are left out of this fallback when PROTECT is among the requested
                // types. An instance with no state for the device adds nothing, and a fallback
                // with no completed instance also adds nothing.
                if ( ! jobOpt.get().getState().ranToCompletion() 
                        && ( ! commandTypes.contains( CommandType.PROTECT) 
                        || !inst.getCommandType().equals( CommandType.PROTECT))) { 
                    //search tasks that have completed are already included in partial search. only do extra work here 
                    // for protect or unified search tasks - these are all included in coll.getLatestTasksIncludingPartial(commandTypes)
                    List<TaskInstance> all = this.getAllInstancesForTemplate( inst.getParentTemplateId());
                    Comparator<TaskInstance> compareByDate = (o1,  o2) -> o1.getCreated().compareTo( o2.getCreated());
                    // Sorted newest first by creation time, so the break below keeps the latest
                    // completed instance. For example, with completed instances created on days 1
                    // and 3 and an unfinished one on day 5, the day 3 instance is returned.
                    Collections.sort( all, compareByDate.reversed() );
                    
                    //all tasks sorted from newest to oldest
                    for (  final TaskInstance ti : all ) {
                        // Older instances where this device has no state are skipped. An instance
                        // is chosen only if this device's own job ran to completion; another
                        // device completing does not count.
                        final Optional<JobDeviceState> opt = ti.getStateForDevice(deviceId);
                        if ( opt.isPresent() && opt.get().getState().ranToCompletion()) { 
                            ret.add ( ti.getUid());
                            break;
                        }
                    }
                } else {    
                    // Reached when the device's latest job completed, or when it is unfinished but
                    // is a PROTECT instance and PROTECT was requested. In both cases the latest
                    // instance's uid is returned as it is.
                    ret.add ( inst.getUid() );
                }
            }
        }
        return ret;
    }
   
    /**
     * Chooses the latest run instance for a template where at least one device completed.
     * If there are none - returns empty.
     * @param tt
     * @return 
     */
    public Optional<TaskInstance> getLatestInstanceForTemplateWhereOneCompleted( final TaskTemplate tt ) {
        TaskInstance ret = null;
        // Ids with no stored instance are skipped. isAfter is strict, so on equal creation times
        // the first instance found in the template's id list is kept.
        for ( String uid : tt.getInstanceIds()) { 
            Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId(uid);
            if ( opt.isPresent()) { 
                TaskInstance t = opt.get();
                if ( t.atLeastOneCompleted()) { 
                    if ( ret == null || t.getCreated().isAfter( ret.getCreated()) ) { 
                        ret = t;
                    }  
                }
            }
        }
        if (ret == null ) { 
            return Optional.empty();
        } else { 
            return Optional.of(ret);
        }
    }
    
    /**
     * Looks only at non-ephemeral templates and keeps those whose command type equals the given
     * type. Returns a new list that callers may extend.
     */
    public ArrayList<TaskTemplate> getAllTemplatesOfType( final CommandType type ) { 
        ArrayList<TaskTemplate> ret = new ArrayList<>(); 
        for ( TaskTemplate t : taskStore.getAllNonEphemeralTemplates()) { 
            if ( t.getCommandType().equals( type)) 
                ret.add (t );        
        }
        return ret;
    } 

    /**
     * Each triple holds the template's uid, display name and creation time, in the order
     * getAllTemplatesOfType returns them.
     */
    public List<ImmutableTriple<String,String,Instant>> getAllSearchTemplatesIdsOfType( final CommandType type ) { 
        List<ImmutableTriple<String,String,Instant>> ret = new ArrayList<>(); 
        for ( TaskTemplate t : getAllTemplatesOfType(type)) { 
            ret.add( ImmutableTriple.of(t.getUid(), t.getDisplayName(), t.getCreated()));  
        }
        return ret;
    }
     
    
    /**
     * Creation time of the newest instance of the template, or null if it has none.
     * @param taskUuid
     * @return 
     */
    public Instant getLastRanOrNull ( final String taskUuid) { 
        Instant ret = null;
        // Scans every stored instance, not only the template's own id list, and keeps the latest
        // creation time whose parent template id matches. Returns null when there is no match.
        for ( TaskInstance inst : taskStore.getAllInstances()) { 
            if ( inst.getParentTemplateId().equals( taskUuid) ) { 
                if ( ret == null || ret.isBefore( inst.getCreated())) { 
                    ret = inst.getCreated();
                }
            }
        }
        return ret; 
    }
    
    /**
     * Adds one collection per template of the type, even for a template with no instances, whose
     * summary list is then empty.
     */
    public List<SearchStateSummaryCollection> getAllSummaries(final CommandType type) {
        List<SearchStateSummaryCollection> ret = new ArrayList<>(); 
        List<TaskTemplate> jps = getAllTemplatesOfType(type); 
        for ( TaskTemplate jp : jps ) { 
            List<SearchStateSummary> sum = getStateSummariesForTemplate(jp.getUid());
            ret.add ( new SearchStateSummaryCollection(sum, jp.getUid()));
        }
        return ret;
    }

    /**
     * An unknown template gives an empty list. Ids whose instance is no longer stored are skipped,
     * so the list can be shorter than the template's id list.
     */
    public List<SearchStateSummary> getStateSummariesForTemplate( final String templateId) { 
        List<SearchStateSummary> ret = new ArrayList<>(); 
        TaskTemplate tt = getTemplateFromId(templateId ); 
        if ( tt != null) { 
            for ( String uid : tt.getInstanceIds() ) { 
                Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId( uid);
                if ( opt.isPresent()) { 
                    ret.add ( new SearchStateSummary( opt.get().getUid(), opt.get().getDeviceStates()));
                }
            }
        }
        return ret; 
    }
    
    /**
     * Sends the cancel message first, then marks the device's job CANCELLED whether or not the
     * send reported SENT. Returns true once the state is recorded, false when the instance or the
     * device's state is missing, and false when waiting on the send throws.
     */
    public boolean cancelJob(final String instanceId, final String deviceId) { 
        boolean ret = false;
        
        try {
            
            // get() blocks until the out queue returns a status. Only SENT counts as delivered,
            // and any other status is logged as a warning.
            ret = ServerMessagesOutQueue.Status.SENT.equals( endpointService.getOutQueue().sendMessage(deviceId, new CancelJobServerMessage(instanceId), false).get());
            if ( ! ret ) { 
                LOG.log( Level.WARNING, "failed to send cancel message to agent {0}", deviceId);
            }
            
            //mark instance state as cancelled
            Optional<TaskInstance> opt = getTaskInstanceFromId(instanceId);
            if ( ! opt.isPresent()) { 
                LOG.log( Level.WARNING, "Failed to find instance from id {0}" , instanceId );
                return false; 
            }

            TaskInstance instance = opt.get();
            Optional<JobDeviceState> stateOpt = instance.getStateForDevice(deviceId);
            if ( ! stateOpt.isPresent() ) { 
                LOG.log(Level.WARNING, "device not on task {0} can't mark as cancelled" , deviceId);
                return false; 
            }
            // Passes the device's current state as the from-state and CANCELLED as the target,
            // with no extra detail.
            jobStateManager.updateJobState ( 
                    taskStore, instance, deviceId, stateOpt.get().getState(), JobState.CANCELLED, Optional.empty());
            
            ret = true;
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger ( TaskManager.class.getName()).log ( Level.SEVERE, null, ex);
        }
        return ret;
    }

    /**
     * Tries to resume every device on the instance and ignores each resumeJob result. True only
     * means that the instance exists.
     */
    public boolean resumeAllJobs(final String instanceId) { 
        Optional<TaskInstance> opt = getTaskInstanceFromId(instanceId);
        if ( ! opt.isPresent()) { 
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", instanceId );
            return false;
        }
        for ( String id: opt.get().getDeviceIds()) { 
            resumeJob ( instanceId, id );
        }
        return true;
    }

    /**
     * Pauses every device with the quiet-time flag off, so states fall back to PAUSED rather than
     * PAUSED_QUIET_TIME. Per-device results are ignored.
     */
    public boolean pauseAllJobs(final String instanceId) {
        Optional<TaskInstance> opt = getTaskInstanceFromId(instanceId);
        if ( ! opt.isPresent()) { 
              LOG.log(Level.WARNING, "Failed to find instance from id {0}" , instanceId );
            return false;
        }
        for ( String id: opt.get().getDeviceIds()) { 
            pauseJob(instanceId, id , false);
        }
        return true;
    }
    
    /**
     * Resuming rebuilds a job for the device through the job runner and announces it, rather than
     * sending a resume message. Returns false when the instance or device is unknown or when no
     * job is created.
     */
    public boolean resumeJob(final String instanceId, final String deviceId) { 
        Optional<TaskInstance> opt =  getTaskInstanceFromId(instanceId);
        if ( ! opt.isPresent()) { 
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", instanceId );
            return false;
        }
        Optional<DeviceRegistration> reg = endpointService.getDeviceFromId(deviceId, false);
        if ( reg.isEmpty()) { 
            LOG.log( Level.WARNING, "no device to resume job? {0}" , deviceId);
            return false;
        }
        Job j  = jobRunner.createJobForDevice( opt.get(), reg.get()); 
        if ( j != null ) { 
            this.endpointService.informJobAvailable(deviceId, Collections.singletonList(j) , ProxySettings.getUIDetails(deviceId));
        } 
        return (j != null);
    }
    
    /**
     * When the out queue reports SENT, the method returns true at once and the stored state is
     * left unchanged. Only for any other status is the state set locally. For example, a non-SENT
     * status with the device in RUNNING records RUNNING to PAUSED, or to PAUSED_QUIET_TIME for
     * quiet time, and returns true.
     */
    public boolean pauseJob(final String instanceId, final String deviceId, boolean isForQuietTime) {
        boolean ret = false;
        
        JobState newState = ( isForQuietTime ) ? JobState.PAUSED_QUIET_TIME : JobState.PAUSED;
        
        try {
            // Blocks until the out queue returns a status. The pause message carries the
            // quiet-time flag along with the instance id.
            ret = ServerMessagesOutQueue.Status.SENT.equals( endpointService.getOutQueue().sendMessage(deviceId, new PauseJobServerMessage(instanceId, isForQuietTime), false).get());
            if ( ret ) { 
                return ret;
            } 
            
            Optional<TaskInstance> opt = getTaskInstanceFromId(instanceId);
            if ( ! opt.isPresent()) { 
                LOG.log(Level.WARNING, "Failed to find instance from id {0}" , instanceId );
                return false; 
            }
            
            TaskInstance instance = opt.get();
            Optional<JobDeviceState> stateOpt = instance.getStateForDevice(deviceId);
            if ( stateOpt.isPresent() ) { 
                jobStateManager.updateJobState ( 
                        taskStore, instance, deviceId, stateOpt.get().getState(), newState, Optional.empty());
                ret = true;
            } else { 
                LOG.log(Level.WARNING, "device not on task {0} can't mark as paused" , deviceId);
                return false; 
            }
            
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger ( TaskManager.class.getName()).log ( Level.SEVERE, null, ex);
        }
        
        return ret;
    }
    
    /**
     * get all runnable or abortable jobs for this device  
     * reconstruct any jobs that have correct device type but don't have instances, or instances newer than job 
     * @param deviceId
     * @return 
     */
    public ArrayList<Job> getJobsForDevice ( final String deviceId) { 
        // An unknown device gets an empty list rather than an error.
        ArrayList<Job> ret = new ArrayList<>();
        
        Optional<DeviceRegistration> devOpt = endpointService.getDeviceFromId ( deviceId, false );
        if ( !devOpt.isPresent() ){ 
            LOG.warning("No device found");
            return ret;
        }
        DeviceRegistration devReg = devOpt.get();
        DeviceType type = devReg.getDeviceType();
        Set<PlatformSubType> subs = devReg.getDeviceSubTypesCollection();

        //get latest tasks
        LatestTaskInstanceCollection latest = taskStore.getLatestInstances(); 

        // Every command type is considered, and each latest runnable instance is matched against
        // this device in turn.
        for ( TaskInstance instance : latest.getLatestRunnableTasks( Arrays.asList(CommandType.values()))) {
            
            // An instance with a routable config decides by device type and platform subtypes. Any
            // other instance falls back to the job runner's check on device type alone. Instances
            // that do not match are skipped before any job state is read.
            if ( instance.getCommand().getRoutableConfig().isPresent() ? 
                    ! instance.getCommand().getRoutableConfig().get().jobIsForDeviceType(type, subs) :
                    ! JobRunner.jobTypeCanRunOnDeviceType( instance, type ) ) { 
                continue;
            } 
            boolean found = false; 
             
            Optional<JobDeviceState>jobOpt = instance.getStateForDevice( deviceId );
            if ( jobOpt.isPresent() ) {
                found = true;
                JobState state =jobOpt.get().getState(); 
                //don't bother to send finished jobs, or ones that are paused
                if ( ! state.isFinished()  && ! state.isPaused() ) { 
                    //rebuild the existing job for this device

                    Optional<ConnectAppConfiguration> optConnectApp 
                            = atlassianAppConfigStore.getForCredentials( devReg.getExpandedCredentials());
                    // Rebuilds the device's existing job from stored state, passing any Connect
                    // app configuration found for the device's expanded credentials.
                    ret.add( instance.getExistingJob( deviceId, optConnectApp).get());
                }
            } 
            if ( !found && instance.isRunOnallDevices() ) {  
                //create a job when running for all devices. new devices added won't be on the job.
                 Job j  = jobRunner.createJobForDevice( instance, devReg ); 
                 taskStore.update( instance );
                 ret.add ( j);
            } 
        }
        
        return ret;
    }
    
    /**
     * Called by the Guava event bus once afterPropertiesSet has registered this bean. Events whose
     * task id matches no stored instance are dropped.
     */
    @Subscribe 
    void handleProgressEvent ( final ProgressEvent ev) { 
        Optional<TaskInstance> opt = taskStore.getTaskInstanceFromId( ev.getTaskId());
        if ( opt.isPresent()) { 
            //record progress
            jobStateManager.updateJobProgress(opt.get(), ev.getDeviceId(), ev.getProgress()); 
        }
    }
    
    /**
     * Marks the device's unfinished jobs as cancelled on every task instance that has a job for it.
     * @param deviceId 
     */
    public void markUnfinishedJobsAsCancelled ( final String deviceId)
    {
        for ( final TaskInstance instance : taskStore.getAllInstances() ) { 
            if ( instance.hasExistingJobForDevice ( deviceId )) { 
                // The instance is stored for every instance that had a job for the device, even
                // when the job state manager returns no changed state.
                Optional<JobDeviceState> state     = jobStateManager.markUnfinishedTaskAsCancelled(instance, deviceId);
                if ( state.isPresent()) { 
                    instance.updateState ( state.get());
                } 
                
                taskStore.update( instance );
            }
        }
    }

    /**
     * Static, so it needs no instance. A name is valid only if it passes both the filesystem-name
     * check and the CSV injection check.
     */
    public static boolean isValidTemplateName ( String name)
    {
        return DataValidation.isValidNameForFilesystem(name ) 
                && !DataValidation.containsCSVInjectionPayload(name);
    }

    /**
     * Only search and retrieval command types are considered. Only jobs whose device state is
     * running, on instances without the quiet-time override, are paused, and they are paused with
     * the quiet-time flag so the resume method below can tell them apart.
     */
    void pauseRunningTasksForQuietTime(final DeviceRegistration dr)
    {
        LatestTaskInstanceCollection latest = taskStore.getLatestInstancesForDevice(dr.getDeviceId());
        List<TaskInstance> instances = latest.getLatestRunnableTasks( BaseCommand.getSearchAndRetrievalCommandTypes());
        for ( TaskInstance ti : instances ) {
            Optional<JobDeviceState> jobOpt 
                = ti.getStateForDevice ( dr.getDeviceId()); 
            if ( jobOpt.isPresent()) { 
                JobDeviceState jd = jobOpt.get(); 
                // Jobs on instances with the override keep running during quiet time.
                if ( jd.getState().isRunning() && !ti.isOverrideQuietTime()) {
                    pauseJob( ti.getUid(), dr.getDeviceId(), true);
                }
            }
        }
    }
    
    /**
     * Resumes only jobs in PAUSED_QUIET_TIME. Jobs left in PAUSED, such as those paused through
     * pauseAllJobs, stay paused.
     */
    void resumeTasksPausedForQuietTime(final DeviceRegistration dr)
    {
        LatestTaskInstanceCollection latest = taskStore.getLatestInstancesForDevice(dr.getDeviceId());
        List<TaskInstance> instances = latest.getLatestRunnableTasks( BaseCommand.getSearchAndRetrievalCommandTypes());
        for ( TaskInstance ti : instances ) {
            Optional<JobDeviceState> jobOpt 
                = ti.getStateForDevice ( dr.getDeviceId()); 
            if ( jobOpt.isPresent()) { 
                JobDeviceState jd = jobOpt.get(); 
                if ( jd.getState().equals ( JobState.PAUSED_QUIET_TIME)) { 
                    resumeJob ( ti.getUid(), dr.getDeviceId());
                }
            }
        }
    }
    
    
    /**
     * Passes the tags to updateCommandForContextWords, the same path updateContextWordsOnTasks
     * uses, across the database, unified search and retrieval templates and then the real-time
     * instances.
     */
    public void updateClassificationLabelsOnTasks(final String patternDisplayName, final Set<String> tags)
    {
        // getAllTemplatesOfType returns a new list, so addAll can add the other two types to it.
        List<TaskTemplate> tasks = getAllTemplatesOfType(CommandType.DATABASE_SEARCH); 
        tasks.addAll( getAllTemplatesOfType(CommandType.UNIFIED_SEARCH));
        tasks.addAll( getAllTemplatesOfType( CommandType.RETRIEVAL ));
        
        for ( TaskTemplate tt : tasks ) {
            BaseCommand bc = tt.getBaseCommand();
            boolean changed = updateCommandForContextWords ( bc, patternDisplayName, tags);
            if ( changed) {
                // The command was already changed in place, but it is set back on the template and
                // stored so the change is saved. Unchanged templates are not written.
                tt.replaceCommand(bc);
                taskStore.update( tt );  
            }
        }
        // Real-time instances are rewritten from their own commands, separately from the
        // templates.
        for ( TaskInstance ti : taskStore.getAllRTInstances()) {
            BaseCommand bc = ti.getCommand();
            boolean changed = updateCommandForContextWords ( bc, patternDisplayName, tags);
            if ( changed) {
                ti.replaceCommand(bc);
                taskStore.update( ti );  
            }
        } 
    }
    
    public void updateContextWordsOnTasks(final String patternDisplayName, final Set<String> words)
    {
        List<TaskTemplate> tasks = getAllTemplatesOfType(CommandType.DATABASE_SEARCH); 
        tasks.addAll( getAllTemplatesOfType(CommandType.UNIFIED_SEARCH));
        tasks.addAll( getAllTemplatesOfType( CommandType.RETRIEVAL ));
        
        for ( TaskTemplate tt : tasks ) {
            BaseCommand bc = tt.getBaseCommand();
            boolean changed = updateCommandForContextWords ( bc, patternDisplayName, words);
            if ( changed) {
                tt.replaceCommand(bc);
                taskStore.update( tt );  
            }
        }
        for ( TaskInstance ti : taskStore.getAllRTInstances()) {
            BaseCommand bc = ti.getCommand();
            boolean changed = updateCommandForContextWords ( bc, patternDisplayName, words);
            if ( changed) {
                ti.replaceCommand(bc);
                taskStore.update( ti );  
            }
        } 
    }

    /**
     * Changes the command's common filter in place. The first pattern whose display name matches
     * gets the new context words. Returns false when the command has no common filter or no
     * pattern matches.
     */
    private boolean updateCommandForContextWords(final BaseCommand bc, final String patternDisplayName, final Set<String> words)
    {
        boolean changed = false;
        Optional<SearchFilterCommon> opt = bc.getCommonFilter();
        if ( opt.isPresent()) { 
            Collection<PatternConfig> patterns = opt.get().getPatterns();   
            for ( PatternConfig pc : patterns) {
                if ( pc.getPatternDisplayName().equals( patternDisplayName) ) { 
                    pc.setContextWords( PatternContextWords.fromWords(words ));
                    changed = true;
                    break;
                }
            }
            if ( changed) {
                // The patterns are set back as a new HashSet only when a pattern changed, so the
                // filter holds the updated pattern objects.
                opt.get().setPatterns(new HashSet<>( patterns ));              
            }
        }
        return changed;
    }
    
    /**
     * Templates of this type are cast to DatabaseSearchCommand. A template whose credentials
     * display name equals the old name gets a new command with the new name and the credentials'
     * JSON, keeping the old query and common filter. Every instance of that template then gets the
     * same command object.
     */
    public void updateDbCredentialsOnTasks (String oldisplayname, String displayname, DatabaseCredentials creds)
    {
        List<TaskTemplate> tasks = getAllTemplatesOfType( CommandType.DATABASE_SEARCH);
        for ( TaskTemplate t : tasks ) { 
            DatabaseSearchCommand oldcommand = (DatabaseSearchCommand)t.getBaseCommand();
            DatabaseSearchConfiguration oldConfig = oldcommand.getConfig();
            if ( oldConfig.getCredentialsDisplayName().equals( oldisplayname) ) { 
                DatabaseSearchConfiguration newConfig 
                        = new DatabaseSearchConfiguration( displayname, creds.toJSON(), oldConfig.getQuery(), oldConfig.getCommonFilter());
                DatabaseSearchCommand newCommand = new DatabaseSearchCommand ( newConfig );
                t.replaceCommand( newCommand );
                LOG.log ( Level.INFO, "update template {0}", t.getDisplayName());
                this.updateTemplate(t);
                for ( TaskInstance inst : getAllInstancesForTemplate( t.getUid())) { 
                    inst.replaceCommand( newCommand );
                    this.updateInstance ( inst);
                    LOG.log ( Level.INFO, "update instance {0}", inst.getDisplayName());
                }
            }
        } 
    }
    
    /**
     * Marks the stored credentials as in use when any database search template refers to them by
     * display name. Stored entries without credentials come back undecorated.
     */
    public WebSavedDatabaseCredentials decorateDBCredentialsWithInUse(final DatabaseCredentialStored stored)
    {
        WebSavedDatabaseCredentials ret = new WebSavedDatabaseCredentials ( stored );
        Optional<DatabaseCredentials> opt = stored.getCredentials();
        if ( opt.isPresent() ){ 
            String credsNameIn = opt.get().getDisplayName();
            
            List<TaskTemplate> list = getAllTemplatesOfType( CommandType.DATABASE_SEARCH);
            for ( TaskTemplate t: list ) { 
                DatabaseSearchCommand command = (DatabaseSearchCommand)t.getBaseCommand();
                if ( command.getConfig().getCredentialsDisplayName().equals(credsNameIn) ) { 
                    ret.setInUse ( true );
                    String inUseQuery = command.getConfig().getQuery().getDisplayName();
                    // For each template that matches, the first query with the same display name
                    // is marked in use. For example, two templates that share these credentials
                    // with queries A and B mark both A and B.
                    for ( WebDbQuery q : ret.getQueries() ) {
                        if ( inUseQuery.equals (q.getDisplayName()) ) { 
                            q.setInUse( true);
                            break;
                        }
                    } 
                }
            }
        } 
        return ret;
    }
 
}
