package com.zenrelix.ascema.managerservice.rest;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.web.SearchStateSummaryCollection;
import com.zenrelix.ascema.managerdomain.web.SmallDetails;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;
import com.zenrelix.ascema.managerpersistence.ContextWordStore;
import com.zenrelix.ascema.managerpersistence.FileExtensionStore;
import com.zenrelix.ascema.managerservice.controllers.PathCollectionController;
import com.zenrelix.ascema.managerservice.controllers.RealTimeProtectionManager;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.license.LicenseManager;
import com.zenrelix.ascema.managerservice.rest.requests.alfresco.WebConnectionStatus;
import com.zenrelix.ascema.managerservice.rest.requests.tasks.RTTaskInstance;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.beans.PropertyEditorSupport;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST access to realtime protection.
 * 
 */
@RestController
@RequestMapping("/api/rtprotect")
public class RTProtectionRestService {

    /**
     * java.util.logging is used here; parameters are filled in with {0}-style placeholders.
     */
    private static final Logger LOG = Logger.getLogger(RTProtectionRestService.class.getName());
    
    /**
     * Maps a device id to the pending connection-status future. Like the quarantine futures, it is
     * created in afterPropertiesSet once completeMgr has been injected.
     */
    private NamedCompletableCollection<String, WebConnectionStatus> deviceToFuture;

    @Autowired
    private DeviceService controller;
    
    @Autowired
    private TaskManager taskManager;

    @Autowired
    private PatternService patternService;

    @Autowired
    private RealTimeProtectionManager rtmanager;
    
    @Autowired
    private FileExtensionStore fileExtManager;

    @Autowired
    private LicenseManager licenseManager;
    
    @Autowired
    private CompletableManager completeMgr;
    
    @Autowired
    private PathCollectionController pathCollectionController;

    @Autowired
    private ContextWordStore contextWords;
    
    @Autowired
    private ClassificationLabelStore classificationLabelsStore;

    /**
     * The collection is created before bus registration, so handlers on this bean never see a null
     * map.
     */
    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        deviceToFuture = completeMgr.newNamedCollection();
        MessageBus.getBus().register(this);
    }
    
    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);
    }

    /**
     * NONE is left out so clients are offered only real sync folder types.
     */
    @RequestMapping("/syncfolders")
    /**
     * Get display names of the sync folder types, excluding NONE.
     * @return list of folders
     */
    public List<String> getSyncFolderTypes() {
        List<String> ret = new ArrayList<>();
        for(SyncFolder sf: SyncFolder.values()) {
            if (!sf.equals(SyncFolder.NONE)) {
                ret.add(sf.getDisplayName());
            }
        }
        return ret;
    }

    @RequestMapping("/specialfolders")
    /**
     * Get display names of the special folder types.
     * @return list of folders
     */
    public List<String> getSpecialFolderTypes() {
        List<String> ret = new ArrayList<>();
        for(SpecialFolderType sf: SpecialFolderType.values()) {
            ret.add(sf.getDisplayName());
        }
        return ret;
    }
        
    @PostMapping("/check")
    /**
     * Check if a search or rt name already exists.
     * @param templatename Display name of search
     * @return True if name used on a search or rt task
     */
    public boolean exists(@RequestParam("templatename") String templatename) {
        return taskManager.searchOrRTNameExists(templatename);
    }
    
    @PostMapping("/updateDevices")
    /**
     * Update the devices for the given RT task instance.
     * @param command Earlier created task
     * @return Updated task
     */
    RTTaskInstance addDeviceToInstance(@RequestBody RTTaskInstance command) {
        TaskInstance ret = rtmanager.updateDevices(command);
        return new RTTaskInstance(ret, controller, patternService, taskManager);
    }
    
    /**
     * An empty Optional from the manager is returned as 404 with a null body. Stop and remove, by
     * contrast, wrap the returned instance without any check.
     */
    @RequestMapping("/startdevice/{instanceId}/{deviceId}")
    /**
     * Start the device on the task instance.
     * @param instanceId RT task instance id
     * @param deviceId device id
     * @return the updated task, or not found
     */
    ResponseEntity<RTTaskInstance> startDeviceOnInstance(@PathVariable("instanceId") String instanceId, @PathVariable("deviceId") String deviceId) {        
        Optional<TaskInstance> ret = rtmanager.startDevice(instanceId, deviceId);
        if (ret.isPresent()) {
            return new ResponseEntity<>(new RTTaskInstance(ret.get(), controller, patternService, taskManager), HttpStatus.OK);
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
    }

    @RequestMapping("/stopdevice/{instanceId}/{deviceId}")
    /**
     * Stop the device on the task instance.
     * @param instanceId RT task instance id
     * @param deviceId device id
     * @return the updated task
     */
    RTTaskInstance stopDeviceOnInstance(@PathVariable("instanceId") String instanceId, @PathVariable("deviceId") String deviceId) {        
        TaskInstance ret = rtmanager.stopDevice(instanceId, deviceId);
        return new RTTaskInstance(ret, controller, patternService, taskManager);
    }
    
    @RequestMapping("/removedevice/{instanceId}/{deviceId}")
    /**
     * Delete the device from the task instance.
     * @param instanceId RT task instance id
     * @param deviceId device id
     * @return what's left of the task
     */
    RTTaskInstance removeDeviceFromInstance(@PathVariable("instanceId") String instanceId, @PathVariable("deviceId") String deviceId) {        
        TaskInstance ret = rtmanager.removeDeviceFromTask(instanceId, deviceId);
        return new RTTaskInstance(ret, controller, patternService, taskManager);
    }
    
    /**
     * Has a side effect: every RT instance without a command is deleted while the list is built.
     * The deletion is recorded under the fixed user name "bob", and those instances are left out
     * of the result.
     */
    @RequestMapping("/instances")
    /**
     * Get all RT tasks, deleting any that have no command.
     * @return all RT tasks
     */
    List<RTTaskInstance> getAllInstances() {
        List<RTTaskInstance> ret = new ArrayList<>();
        List<TaskInstance> tis = taskManager.getAllRTInstances();
        for(TaskInstance ti: tis) {
            if (ti.getCommand() == null) {
                taskManager.deleteTaskInstance("bob", ti.getUid());
            }
            else {
                ret.add(new RTTaskInstance(ti, controller, patternService, taskManager));
            }
        }
        return ret;
    }
    
    /**
     * A blank name skips the existence check and is passed through to clear the association. A
     * non-blank unknown name returns 404. If the instance cannot be updated, the response is 406.
     */
    @PostMapping("setactionignorename")
    /**
     * Set the path collection of paths to ignore for reporting actions on a search.
     * @param principal login user
     * @param instanceId rt search instance id
     * @param pathCollectionName name of path collection to use, blank to unset
     * @return the updated rt instance
     */
    public ResponseEntity<RTTaskInstance> associateTaskWithIgnorePathCollection(Principal principal, 
                    @RequestParam("id") String instanceId,
                    @RequestParam("name") String pathCollectionName) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        if (!pathCollectionName.isBlank()) {
            boolean exists = pathCollectionController.existsByName(pathCollectionName);
            if (!exists) {
                LOG.log(Level.WARNING, "No Path Collection found with name {0}", pathCollectionName);
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
            }
        }
        else {
            LOG.info("Empty path collection name - unsetting");
        }
        LOG.log(Level.INFO, "associate rt instance {0} with path collection {1}, done by {2}", 
                                new Object[]{instanceId, pathCollectionName, name});
        Optional<TaskInstance> opt = pathCollectionController.
                setInstanceActionIgnorePathsName(instanceId, pathCollectionName);
        if (opt.isEmpty()) {
           return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null); 
        }
        return new ResponseEntity<>(new RTTaskInstance(opt.get(), controller, 
                patternService, taskManager), HttpStatus.OK);
    }
    
    
    @RequestMapping("/statesummaries")
    /**
     * Get all RT state summaries.
     * @return all RT summaries
     */
    public List<SearchStateSummaryCollection> getAllStateSummaries() {
        return taskManager.getAllSummaries(BaseCommand.CommandType.PROTECT);
    }
    
    /**
     * Returns null rather than a 404 when the id is unknown.
     */
    @RequestMapping("/instance/{id}")
    /**
     * Get the RT task with the given id.
     * @return the RT task, or null if not found
     */
    RTTaskInstance getInstance(@PathVariable("id") String id) {
        Optional<TaskInstance> inst = taskManager.getTaskInstanceFromId(id);
        if (inst.isPresent()) {
            return new RTTaskInstance(inst.get(), controller, patternService, taskManager);
        }
        return null;
    }
    
    /**
     * The creation time comes from the task itself. The fourth and fifth SmallDetails arguments
     * are always an empty string and false here.
     */
    @RequestMapping("/instancenames")
    /**
     * Get summary details of all RT tasks.
     * @return id, name and creation time of each RT task
     */
    List<SmallDetails> getAllInstancesNames() {
        List<SmallDetails> ret = new ArrayList<>();
        List<TaskInstance> jps = taskManager.getAllRTInstances();
        for(TaskInstance jp: jps) {
            ret.add(new SmallDetails(jp.getUid(), jp.getDisplayName(), jp.getCreated(), "", false));
        }
        return ret;
    }
    
    @DeleteMapping("/delete/{instanceId}")
    /**
     * Delete the RT template.
     * @param principal login user
     * @param instanceId task to delete
     * @return True if success
     */
    public boolean delete(Principal principal, @PathVariable("instanceId") String instanceId) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        return rtmanager.deleteTask(name, instanceId);
    }
    
    /**
     * An empty Optional from renameTask is reported as 409 Conflict.
     */
    @PostMapping("/rename")
    /**
     * Rename the given RT template.
     * @param principal login user
     * @param templateId Task id
     * @param newName new name for task
     * @return The updated RT instance
     */
    public ResponseEntity<RTTaskInstance> renameTemplate(
                        Principal principal,
                        @RequestParam("id") String templateId,
                        @RequestParam("name") String newName) {
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        LOG.log(Level.INFO, "rename RT template {0} to {1} by {2}", 
                                new Object[]{templateId, newName, name});
        Optional<TaskInstance> opt = rtmanager.renameTask(templateId, newName);
        if (opt.isEmpty()) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }
        return new ResponseEntity<>(new RTTaskInstance(opt.get(), controller, 
                patternService, taskManager), HttpStatus.OK);

    }
    
    
    /**
     * An expired license is refused with 406 before any configuration is built. The search
     * configuration is resolved against the file extension, context word and classification label
     * stores. When runOnAllDevices is set, the given device ids are ignored.
     */
    @PostMapping("/run")
    /**
     * Run an RT instance along with selected config and devices.
     * @param command Details of task
     * @return Created rt instance
     */
    public ResponseEntity<RTTaskInstance> run(Principal principal, 
                         @RequestBody RTTaskInstance command) {
        if (licenseManager.isExpired()) {
            LOG.warning("License expired - not running rt");
            return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE).body(null);
        }
        String name = "unknown";
        if (principal != null) {
            name = principal.getName();
        }
        boolean autoAlert = command.isAlertAutomatically();
        RTSearchConfiguration config = command.getConfig().toRTProtectConfiguration(
                fileExtManager, contextWords, classificationLabelsStore);
        
        if (command.isRunOnAllDevices()) {
            TaskInstance plan = rtmanager.runProtectCommandOnAllDevices(
                    name, command.getName(), config, autoAlert,
                    command.getActionIgnorePathsName());
            
            return new ResponseEntity<>(new RTTaskInstance(plan, controller, patternService, taskManager), HttpStatus.OK);
        }
        TaskInstance plan = rtmanager.runProtectCommand(
                name, command.getName(),                                
                config, command.getDeviceIds(), autoAlert, 
                command.getActionIgnorePathsName());
        return new ResponseEntity<>(new RTTaskInstance(plan, controller, patternService, taskManager), HttpStatus.OK);
    }
    
    /**
     * Returns the pending status future for the device, created or reused by putOrUpdate with the
     * value 20. It completes when that device's status is reported to deviceToFuture.
     */
    @Async
    @PostMapping("/status")
    /**
     * Connection status of the device specified.
     * @param deviceId Device id
     * @return Status
     * @throws InterruptedException 
     */
    public CompletableFuture<WebConnectionStatus> getStatus(@RequestParam("deviceId") String deviceId) throws InterruptedException {
        // The future created here is discarded; the one returned comes from deviceToFuture.
        new CompletableFuture<>();
        return deviceToFuture.putOrUpdate(deviceId, 20);
    }
    
    /**
     * Lets an RTTaskInstance be bound from a request parameter holding JSON text, parsed with
     * Gson.
     */
    @InitBinder
    public void initBinder(WebDataBinder dataBinder) {
        dataBinder.registerCustomEditor(
                RTTaskInstance.class,
                new PropertyEditorSupport() {

            Object value;

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                value = new Gson().fromJson(text, RTTaskInstance.class);
            }
        });
    }
}
