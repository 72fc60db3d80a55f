/*
 * Provides a web view of a real-time task run: its identity, alert flag, ignore-paths action name,
 * configuration in web form, and one WebJobState per device. The constructor walks the plan's
 * device states in order and looks each device up through DeviceService. It reports NOT_AVAILABLE
 * for any device that is unknown or not connected, whatever state the plan recorded. Equality and
 * hashing use only id and name. The setters also let the object be filled field by field.
 */
package com.zenrelix.ascema.managerservice.rest.requests.tasks;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.web.WebJobState;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.patterns.PatternService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class RTTaskInstance implements Serializable {


    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    private RTConfig config;

    private List<String> deviceIds;
    private boolean runOnAllDevices;

    private List<WebJobState> states;

    private boolean alertAutomatically;
  
    private String actionIgnorePathsName;
 
    private String created;
   
    public RTTaskInstance() {
        
    }

    /**
     * The plan's command must be an RTCommand, or the cast throws ClassCastException before the
     * device loop runs.
     */
    public RTTaskInstance(TaskInstance plan, DeviceService controller, PatternService patternService, TaskManager taskManager) {
        this.id = plan.getUid();
        this.name = plan.getDisplayName();
      
        this.alertAutomatically = plan.isAlertAutomatically();
        this.runOnAllDevices = plan.isRunOnallDevices();
        this.actionIgnorePathsName = plan.getActionIgnorePathsName();
        
        this.created = plan.getCreated().toString();

        RTCommand sc = (RTCommand) plan.getCommand();

        // Both lists are created fresh and filled in the same loop, so entry i in deviceIds and
        // entry i in states come from the same device state.
        this.states = new ArrayList();
        this.deviceIds = new ArrayList();

        for (JobDeviceState j : plan.getDeviceStates()) {

            // This starts from the state the plan recorded, which the checks below may override.
            JobState state = j.getState();

            String devicename = "";
            String deviceid = j.getDeviceId();
            
            this.deviceIds.add( deviceid );
            Optional<DeviceRegistration> reg = controller.getDeviceFromId(j.getDeviceId(), true);
            if (reg.isPresent()) {
                DeviceRegistration dr = reg.get();
                // A registered but disconnected device reports NOT_AVAILABLE, but its description
                // still becomes the name.
                if (!dr.isConnected())
                    state = JobState.NOT_AVAILABLE;
                
                devicename = dr.getDeviceDescription();
                
             
            } else {
                // An unknown device also reports NOT_AVAILABLE and keeps an empty name.
                state = JobState.NOT_AVAILABLE;
            }
        
            // The file, byte and duration counters come from the plan unchanged, even when the
            // state was overridden.
            this.states.add(new WebJobState(deviceid, devicename, state, j.getFilesSearched(), j.getBytesSearched(), j.getSearchDurationSeconds()));
        }

        // The configuration is converted only after the device loop, using the pattern service.
        this.config = new RTConfig(sc.getConfig(), patternService);

    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RTConfig getConfig() {
        return config;
    }

    public void setConfig(RTConfig config) {
        this.config = config;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public boolean isRunOnAllDevices() {
        return runOnAllDevices;
    }

    public void setRunOnAllDevices(boolean runOnAllDevices) {
        this.runOnAllDevices = runOnAllDevices;
    }

    public List<WebJobState> getStates() {
        return states;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStates(List<WebJobState> states) {
        this.states = states;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    public void setAlertAutomatically(boolean alertAutomatically) {
        this.alertAutomatically = alertAutomatically;
    }

    public String getActionIgnorePathsName() {
        return actionIgnorePathsName;
    }

    public void setActionIgnorePathsName(String actionIgnorePathsName) {
        this.actionIgnorePathsName = actionIgnorePathsName;
    }
    
    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public int hashCode() {
        // With id and name both null, the result is 37 * (37 * 7 + 0) + 0 = 9583. The hash uses
        // the same two fields as equals, so equal objects hash alike.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.id);
        hash = 37 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals an
        // RTTaskInstance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RTTaskInstance other = (RTTaskInstance) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The text leaves out alertAutomatically, actionIgnorePathsName and created.
        return "RTTaskInstance{" + "id=" + id + ", name=" + name + ", config=" + config + ", deviceIds=" + deviceIds + ", runOnAllDevices=" + runOnAllDevices + ", states=" + states + '}';
    }
}
