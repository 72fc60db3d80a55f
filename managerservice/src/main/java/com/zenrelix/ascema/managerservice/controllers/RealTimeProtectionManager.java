/*
 * Manages real-time protection runs, which are task instances under the task manager's single
 * real-time protect template. It builds a protect command from the search configuration, resolves
 * a named collection of paths to ignore, and creates one job per chosen or compatible device
 * before handing the instance to the job runner. Later calls add, restart, pause, cancel or rename
 * against an existing instance by id, tell devices about new jobs through the device service, and
 * persist changes with updateInstance. Dependencies marked @Lazy are injected as proxies that
 * resolve on first use.
 */
package com.zenrelix.ascema.managerservice.controllers;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.PathCollection;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerpersistence.AtlassianAppAppConfigurationStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.RTTaskInstance;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class RealTimeProtectionManager {
    private final static Logger LOG = Logger.getLogger(RealTimeProtectionManager.class.getName());

    @Autowired
    @Lazy
    private TaskManager taskManager;
    
    @Autowired
    @Lazy
    JobStateUpdater jobStateUpdater;

    @Autowired
    @Lazy
    AtlassianAppAppConfigurationStore atlassianAppConfigStore;

    @Autowired
    @Lazy
    private DeviceService deviceService;
    
    @Autowired
    private JobRunner jobRunner;
    
    @Autowired
    private PathCollectionController pathCollectionController;

    public TaskInstance runProtectCommand(String createdBy, 
            String instanceName, 
            RTSearchConfiguration config, 
            List<String> deviceIds,
            boolean autoAlert,
            String actionIgnorePathsName) {

        RTCommand command = new RTCommand(config);
        TaskTemplate templ = taskManager.getRealTimeProtectTemplate();
        // An unknown or absent collection name leaves ignorePaths null, but the name is still
        // recorded on the plan below.
        Optional<PathCollection> opt = pathCollectionController.getByName(actionIgnorePathsName);
        ActionIgnorePaths ignorePaths = null;
        if(opt.isPresent()){
            ignorePaths = opt.get().toActionIgnorePaths();
        }

        // Differs from runProtectCommandOnAllDevices only in the sixth argument, which is true
        // there.
        TaskInstance plan = TaskInstance.create(ignorePaths, 
                createdBy, 
                command, 
                instanceName, 
                JobPriority.HIGH, 
                false, 
                templ, 
                autoAlert, 
                true);
        
        plan.setActionIgnorePathsName(actionIgnorePathsName);
        
        // Unknown device ids are logged and skipped, so the instance can start with fewer jobs
        // than ids given, or with none.
        for(String deviceId: deviceIds){
            Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(deviceId, false);
            if(reg.isPresent()){
                jobRunner.createJobForDevice(plan, reg.get());
            }
            else{
                LOG.log(Level.WARNING, "no device to run protect command {0}", deviceId);
            }
        }
        
        // Jobs are attached to the plan before run is called, so the run starts with the full
        // device set.
        jobRunner.run(templ, plan, true);
        return plan;
    }
    
    public TaskInstance runProtectCommandOnAllDevices(String createdBy, 
            String instanceName, 
            RTSearchConfiguration config, 
            boolean autoAlert,
            String actionIgnorePathsName) {
        
        RTCommand command = new RTCommand(config);
        TaskTemplate templ = taskManager.getRealTimeProtectTemplate();
        Optional<PathCollection> opt = pathCollectionController.getByName(actionIgnorePathsName);
        ActionIgnorePaths ignorePaths = null;
        if(opt.isPresent()){
            ignorePaths = opt.get().toActionIgnorePaths();
        }
        
        TaskInstance plan = TaskInstance.create(ignorePaths, 
                createdBy, 
                command, 
                instanceName, 
                JobPriority.HIGH, 
                true, 
                templ, 
                autoAlert, 
                true);

        plan.setActionIgnorePathsName(actionIgnorePathsName);
        
        // loop over all devices see which could run the job
        for(DeviceRegistration reg : deviceService.getAllDevices(false)){
            DeviceType type = reg.getDeviceType();
            Set<PlatformSubType> subs = reg.getDeviceSubTypesCollection();
            if(config.jobIsForDeviceType(type, subs)){
                 jobRunner.createJobForDevice(plan, reg);               
            }
        }
        jobRunner.run(templ, plan, true);
        return plan;
    }

    public boolean deleteTask(String userName, String instanceId) {

        // Returns true once the instance is found, and the result of deleteTaskInstance does not
        // change it.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance to delete {0}", instanceId);
            return false;
        }
        
        // cancel all the existing jobs on the task on the devices
        for(String devId : opt.get().getDeviceIds()){
            taskManager.cancelJob(instanceId, devId);
        }
        
        taskManager.deleteTaskInstance(userName, instanceId);
        return true;
    }

    public Optional<TaskInstance> startDevice(String instanceId, String deviceId) {
        // The device's job state is reset to NOT_STARTED with an empty action result.
        // addDeviceToTask then sends the existing job to the device again instead of creating a
        // new one.
        jobStateUpdater.updateJobState(instanceId, 
                deviceId, 
                JobState.NOT_STARTED, 
                Optional.empty(), 
                "",
                ActionResult.createEmptyResult());
        return addDeviceToTask(instanceId, deviceId);
    }
    
    public TaskInstance stopDevice(String instanceId, String deviceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", instanceId);
            return null;
        }
        
        TaskInstance instance = opt.get();
        // pause the job on the device
        taskManager.pauseJob(instanceId, deviceId, false);
        return instance;
    }

    public TaskInstance updateDevices(RTTaskInstance request) {   
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(request.getId());
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", request);
            return null;
        }
        
        TaskInstance instance = opt.get();
        RTCommand command = (RTCommand)instance.getCommand();
        // In all-devices mode jobs are only added, for matching devices that do not already have
        // one, and no existing job is cancelled.
        if(request.isRunOnAllDevices()){
            // loop over all devices see which could run the job
            for(DeviceRegistration reg : deviceService.getAllDevices(false)){
                DeviceType type = reg.getDeviceType();
                Set<PlatformSubType> subs = reg.getDeviceSubTypesCollection();
                if(command.getConfig().jobIsForDeviceType(type, subs)){
                    // not already been sent a job for task
                    if(!instance.hasExistingJobForDevice(reg.getDeviceId())){
                        Job j = jobRunner.createJobForDevice(instance, reg);
                        deviceService.informJobAvailable(reg.getDeviceId(), 
                                Collections.singletonList(j), 
                                ProxySettings.getUIDetails(reg.getDeviceId()));
                    }
                }
            }
        }
        else{
            // A null list is treated as empty, which cancels the job on every device already on
            // the instance.
            if(request.getDeviceIds() == null){
                request.setDeviceIds(Collections.emptyList());
            }
            // need to cancel jobs for devices that are not selected anymore
            // add jobs for new selected devices
            for(String newDevId : request.getDeviceIds()){
                Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(newDevId, false);
                if(!instance.hasExistingJobForDevice(newDevId) && reg.isPresent()){
                    Job j = jobRunner.createJobForDevice(instance, reg.get());
                    deviceService.informJobAvailable(newDevId, 
                            Collections.singletonList(j), 
                            ProxySettings.getUIDetails(newDevId));
                }
            }
            // if device already has job and not in new list cancel the job
            for(String deviceId : instance.getDeviceIds()){
                if(!request.getDeviceIds().contains(deviceId)){
                    taskManager.cancelJob(request.getId(), deviceId);
                }
            }
        }
        // The flag and any new jobs are saved only through this updateInstance call.
        instance.setRunOnallDevices(request.isRunOnAllDevices());
        taskManager.updateInstance(instance);
        return instance;
    }

    public Optional<TaskInstance> addDeviceToTask(String instanceId, String deviceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", instanceId);
            return Optional.empty();
        }

        Optional<DeviceRegistration> devReg = deviceService.getDeviceFromId(deviceId, false);
        if(devReg.isEmpty()){
            LOG.log(Level.WARNING, "no device registration found for {0}", deviceId);
            return Optional.empty();
        }
        
        // The Atlassian app configuration found for the device's expanded credentials, if any, is
        // part of the lookup for an existing job.
        Optional<ConnectAppConfiguration> optConnectApp = atlassianAppConfigStore.getForCredentials(
                devReg.get().getExpandedCredentials());
        
        TaskInstance instance = opt.get();
        Optional<Job> tiOpt = instance.getExistingJob(deviceId, optConnectApp);
        Job j;
        // An existing job is reused and sent to the device again; a warning is logged but the call
        // still succeeds.
        if(tiOpt.isPresent()){
            j = tiOpt.get();
            LOG.log(Level.WARNING, "Adding device to task but already has that device {0}", deviceId);
        }
        else{
            Optional<DeviceRegistration> reg = deviceService.getDeviceFromId(deviceId, false);
            if(reg.isEmpty()){
                LOG.log(Level.WARNING, "no device to add device to task {0}", deviceId);
                return Optional.empty();
            }
            j = jobRunner.createJobForDevice(instance, reg.get());
        }
        
        // Both a reused job and a new job reach the device through the same notification, and the
        // instance is persisted after it.
        deviceService.informJobAvailable(deviceId, 
                Collections.singletonList(j), 
                ProxySettings.getUIDetails(deviceId));

        taskManager.updateInstance(instance);
        return Optional.of(instance);
    }

    public TaskInstance removeDeviceFromTask(String instanceId, String deviceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance from id {0}", instanceId);
            return null;
        }
        
        TaskInstance instance = opt.get();
        // A device that is not on the task only triggers a warning, and the cancel and update
        // still run.
        if(!instance.hasExistingJobForDevice(deviceId)){
            LOG.log(Level.WARNING, "device not on task {0} can't remove", deviceId);
        }
        
        // cancel the job on the device
        taskManager.cancelJob(instanceId, deviceId);
        taskManager.updateInstance(instance);
        return instance;
    }
    
    public Optional<TaskInstance> renameTask(String instanceId, String newName) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if(!opt.isPresent()){
            LOG.log(Level.WARNING, "Failed to find instance to rename {0}", instanceId);
            return Optional.empty();
        }
        
        // ensure no existing task with the same name
        TaskTemplate templ = taskManager.getRealTimeProtectTemplate();
        // The check covers every instance of the template, including this one, so renaming to its
        // current name returns empty. The comparison is exact and case-sensitive.
        for(TaskInstance ti : taskManager.getAllInstancesForTemplate(templ.getUid())){
            if(ti.getDisplayName().equals(newName)){
                // The doubled apostrophe is needed because the logger formats messages with
                // MessageFormat, which prints it as one.
                LOG.log(Level.WARNING, "can''t rename - name already exists {0}", newName);
                return Optional.empty();
            }
        }
        
        TaskInstance ret = opt.get();
        
        ret.setDisplayName(newName);

        taskManager.updateInstance(ret);
        return Optional.of(ret);
    }
}
