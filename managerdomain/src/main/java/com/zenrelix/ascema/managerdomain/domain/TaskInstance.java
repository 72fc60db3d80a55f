/*
 * Holds one run of a task made from a template as a JPA entity. The command is stored as
 * serialized bytes, alongside run options and a set of sub-repo tasks. An in-memory map from
 * device ID to JobDeviceState tracks the job on each device. Factory methods build instances.
 * createJobForDevice hands out a Job per device and records it as NOT_STARTED, and updateState or
 * updateAllDeviceStates refresh those entries. allDone, atLeastOneCompleted and maxDurationSeconds
 * then read across the whole map. The device map and the ignore paths are transient, so a freshly
 * loaded instance has neither until callers fill them.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;
import com.zenrelix.ascema.managercore.settings.SettingsFile;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

@Entity
public class TaskInstance implements Serializable, Comparable<TaskInstance> {

    private static final long serialVersionUID = 42;
    /**
     * Primary key, a random UUID string assigned in the private constructor.
     */
    @Id
    private final String uid;
    private final String parentTemplateId;
    /**
     * Sub-repo tasks are loaded with the entity and every persistence operation cascades to them.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private final Set<SubRepoTask> subRepoTasks;
    /**
     * The serialized command is the persisted form; baseCommmand is only a cache decoded from
     * these bytes.
     */
    @Lob
    @Basic(fetch = FetchType.EAGER)
    private byte[] command;
    private String displayName;
    private final Instant created;
    private final JobPriority priority;
    /**
     * Chooses which completion test allDone applies to each device state.
     */
    private boolean waitForOfflineDevices = false;
    private boolean runOnallDevices;
    private boolean overrideQuietTime;
    private final boolean alertAutomatically;
    private final BaseCommand.CommandType commandType;
    private final String createdBy;
    /**
     * Both constructors set this to "45".
     */
    private String serVersion;
    /**
     * Lazily filled by getCommand and overwritten by replaceCommand; not persisted.
     */
    @Transient
    private BaseCommand baseCommmand = null;
    /**
     * Not persisted and created empty, so after loading from the database it stays empty until
     * updateAllDeviceStates is called. Writes lock on the map itself.
     */
    @Transient
    private final Map<String, JobDeviceState> deviceToState = new HashMap<>();
    private final boolean partialResults;
    /**
     * Not persisted; after loading it is null until setIgnorePaths is called, while
     * actionIgnorePathsName is the persisted field.
     */
    @Transient
    private ActionIgnorePaths ignorePaths;
    private String actionIgnorePathsName;

    /**
     * No-argument constructor for JPA, which fills the fields after construction.
     */
    protected TaskInstance() {
        this.parentTemplateId = null;
        this.command = null;
        this.displayName = null;
        this.uid = null;
        this.priority = null;
        this.created = null;
        this.runOnallDevices = false;
        this.alertAutomatically = false;
        commandType = null;
        createdBy = "";
        this.subRepoTasks = new HashSet<>();
        this.serVersion = "45";
        this.partialResults = false;
    }    
    
    /**
     * Same as create but marks the instance as producing partial results; parentTemplate must be
     * non-null because its UID is read.
     */
    public static TaskInstance createPartial(ActionIgnorePaths ignorePaths, 
            String createdBy, BaseCommand command, String planName, 
            JobPriority priority, boolean isRunOnallDevices, 
            TaskTemplate parentTemplate, boolean alertWhenJobIsDone, boolean ignoreQuiet) {
        return new TaskInstance(ignorePaths, createdBy, command, planName, priority, 
                isRunOnallDevices, parentTemplate.getUid(), alertWhenJobIsDone, true, ignoreQuiet);
    }    
    
    public static TaskInstance create(ActionIgnorePaths ignorePaths, String createdBy, BaseCommand command, 
            String planName, JobPriority priority, boolean isRunOnallDevices, 
            TaskTemplate parentTemplate, boolean alertWhenJobIsDone, boolean ignoreQuiet) {
        
        return new TaskInstance(ignorePaths, createdBy, command, planName, priority, 
                isRunOnallDevices, parentTemplate.getUid(), alertWhenJobIsDone, false, ignoreQuiet);
    }
    
    /**
     * Builds an instance that never runs on all devices, never alerts, keeps full results and
     * always overrides quiet time.
     */
    public static TaskInstance createTransientTask(ActionIgnorePaths ignorePaths, String createdBy, BaseCommand command, 
            String planName, JobPriority priority,
            TaskTemplate parentTemplate) {
        
        return new TaskInstance(ignorePaths, createdBy, command, planName, priority, 
                false,
                parentTemplate.getUid(), false, false, true);
    }
    
    /**
     * command must be non-null since its type is read. It is serialized immediately, so getCommand
     * later returns a copy decoded from the bytes rather than this object.
     */
    private TaskInstance(ActionIgnorePaths ignorePaths,
            String createdBy, BaseCommand command, String planName, 
            JobPriority priority, boolean isRunOnallDevices, 
            String parentTemplateId, boolean alertWhenJobIsDone, 
            boolean partialResults, boolean ignoreQuiet) {
        this.ignorePaths = ignorePaths;
        this.parentTemplateId = parentTemplateId;
        this.command = CommandSerialiser.toByteArray(command);
        this.displayName = planName;
        this.uid = UUID.randomUUID().toString();
        this.priority = priority;
        this.created = Instant.now();
        this.runOnallDevices = isRunOnallDevices;
        this.alertAutomatically = alertWhenJobIsDone;
        this.commandType = command.getCommandType();
        this.createdBy = createdBy;
        this.subRepoTasks = new HashSet<>();
        this.serVersion = "45";
        this.partialResults = partialResults;
        this.overrideQuietTime = ignoreQuiet;
    }

    public boolean isRunOnallDevices() {
        return runOnallDevices;
    }

    public void setRunOnallDevices(boolean runOnallDevices) {
        this.runOnallDevices = runOnallDevices;
    }

    /**
     * Keyed by the state's device ID, so a newer state replaces any earlier one for that device.
     */
    public void updateState(JobDeviceState state) {
        synchronized (deviceToState) {
            deviceToState.put(state.getDeviceId(), state);
        }
    }

    /**
     * Merges rather than replaces: devices absent from fromDb keep their current state. Always
     * returns true.
     */
    public boolean updateAllDeviceStates(Collection<JobDeviceState> fromDb) {
        for(JobDeviceState s: fromDb) {
            updateState(s);
        }
        return true;
    }

    public int getNumDevices() {
        return deviceToState.size();
    }

    /**
     * Returns the map's live key view without locking, not a snapshot.
     */
    public Iterable<String> getDeviceIds() {
        return deviceToState.keySet();
    }

    public Iterable<JobDeviceState> getDeviceStates() {
        return deviceToState.values();
    }

    /**
     * An absent device gives an empty Optional.
     */
    public Optional<JobDeviceState> getStateForDevice(String deviceId) {
        if (!deviceToState.containsKey(deviceId)) {
            return Optional.empty();
        }
        return Optional.of(deviceToState.get(deviceId));
    }

    public int getNumberOfJobs() {
        return deviceToState.size();
    }

    public boolean hasExistingJobForDevice(String deviceId) {
        return deviceToState.containsKey(deviceId);
    }

    public String getParentTemplateId() {
        return parentTemplateId;
    }

    /**
     * PROTECT tasks use their own UID for actions; every other type uses the parent template ID.
     */
    public String getTaskIdForActions() {
        if (getCommandType().equals(BaseCommand.CommandType.PROTECT)) {
            return uid;
        }
        return parentTemplateId;
    }

    /**
     * Locks on the instance, a different lock from deviceToState, and decodes the bytes only on
     * first use.
     */
    public synchronized BaseCommand getCommand() {
        if (baseCommmand == null) {
            baseCommmand = CommandSerialiser.fromByteArray(command);
        }
        return baseCommmand;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Instant getCreated() {
        return created;
    }

    public String getUid() {
        return uid;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    /**
     * Builds a Job only if the device is already tracked; no state is changed.
     */
    public Optional<Job> getExistingJob(String deviceId, Optional<ConnectAppConfiguration> connectAppOpt) {
        if (deviceToState.containsKey(deviceId)) {
            return Optional.of(toJob(deviceId, connectAppOpt));
        } else {
            return Optional.empty();
        }
    }

    /**
     * The Job is built first, then the device is recorded as NOT_STARTED, replacing any state it
     * already had.
     */
    public Job createJobForDevice(String deviceId, Optional<ConnectAppConfiguration> connectAppOpt) {
        Job job = toJob(deviceId, connectAppOpt);
        synchronized (deviceToState) {
            deviceToState.put(deviceId, new JobDeviceState(deviceId, JobState.NOT_STARTED, uid));
        }
        return job;
    }

    /**
     * Passes the stored command bytes, not the cached object, plus the UUID from the settings file
     * singleton.
     */
    private Job toJob(String deviceId, Optional<ConnectAppConfiguration> connectAppOpt) {
        return new Job(deviceId, command, uid, displayName, priority, alertAutomatically, ignorePaths, createdBy, parentTemplateId,
                SettingsFile.getInstance().getUUID(), connectAppOpt);
    }

    /**
     * Always returns true, even when the device was not tracked.
     */
    public boolean removeJobForDevice(String deviceId) {
        synchronized (deviceToState) {
            deviceToState.remove(deviceId);
        }
        return true;
    }

    public boolean isWaitForOfflineDevices() {
        return waitForOfflineDevices;
    }

    public void setWaitForOfflineDevices(boolean waitForOfflineDevices) {
        this.waitForOfflineDevices = waitForOfflineDevices;
    }

    public boolean isPartialResults() {
        return partialResults;
    }

    public JobPriority getPriority() {
        return priority;
    }

    public BaseCommand.CommandType getCommandType() {
        return commandType;
    }

    /**
     * Real-time means the PROTECT command type, the same test getTaskIdForActions uses.
     */
    public boolean isRealTimeTask() {
        return commandType.equals(BaseCommand.CommandType.PROTECT);
    }

    public ActionIgnorePaths getIgnorePaths() {
        return ignorePaths;
    }

    public void setIgnorePaths(ActionIgnorePaths ignorePaths) {
        this.ignorePaths = ignorePaths;
    }

    public String getActionIgnorePathsName() {
        return actionIgnorePathsName;
    }

    public void setActionIgnorePathsName(String actionIgnorePathsName) {
        this.actionIgnorePathsName = actionIgnorePathsName;
    }

    public boolean isOverrideQuietTime() {
        return overrideQuietTime;
    }
    
    /**
     * Yields a verb only for PERFORM_ACTIONS or PERFORM_DEFERRED_ACTION tasks whose decoded
     * command is an ActionsCommand.
     */
    public Optional<ActionVerb> performActionMethod() {
        if (commandType.equals(BaseCommand.CommandType.PERFORM_ACTIONS)
                || commandType.equals(BaseCommand.CommandType.PERFORM_DEFERRED_ACTION)) {
            BaseCommand base = getCommand();
            if (base instanceof ActionsCommand) {
                return Optional.of(((ActionsCommand) base).getMethod());
            }
        }
        return Optional.empty();
    }

    /**
     * An empty map returns false, so a task with no jobs is never done. With two devices, one
     * finished and one unavailable, the result is true only when waitForOfflineDevices is false,
     * because only isFinishedOrUnavailable accepts the unavailable one.
     */
    public boolean allDone() {
        if (deviceToState.isEmpty()) {
            return false;
        }
        synchronized (deviceToState) {
            for (JobDeviceState j : deviceToState.values()) {
                if (waitForOfflineDevices) {
                    if (!j.getState().isFinished()) {
                        return false;
                    }
                } else {
                    if (!j.getState().isFinishedOrUnavailable()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * False for an empty map; otherwise true once any device state ran to completion.
     */
    public boolean atLeastOneCompleted() {
        if (deviceToState.isEmpty()) {
            return false;
        }
        synchronized (deviceToState) {
            for (JobDeviceState j : deviceToState.values()) {
                if (j.getState().ranToCompletion()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the largest search duration across devices, or 0 when the map is empty or no
     * duration exceeds 0.
     */
    public int maxDurationSeconds() {
        int ret = 0;
        synchronized (deviceToState) {
            for (JobDeviceState j : deviceToState.values()) {
                if (j.getSearchDurationSeconds() > ret) {
                    ret = j.getSearchDurationSeconds();
                }
            }
        }
        
        return ret;
    }

    /**
     * Returns the entity's own set, so changes through it affect the persisted collection.
     */
    public Set<SubRepoTask> getsubRepoTasks() {
        return subRepoTasks;
    }
    
    public void addsubRepoTask(SubRepoTask id) {
        subRepoTasks.add(id);
    }

    public void removesubRepoTask(SubRepoTask id) {
        subRepoTasks.remove(id);
    }

    /**
     * Returns the stored array itself.
     */
    public byte[] commandBytesForExport() {
        return command;
    }

    /**
     * Updates the bytes and the cache together, so getCommand and toJob see the same command.
     */
    public void replaceCommand(BaseCommand sc) {
        command = CommandSerialiser.toByteArray(sc);
        baseCommmand = sc;
    }

    public boolean hasActions(NamedArea currentArea) {
        return getCommand().hasActions(currentArea);
    }

    public boolean hasAnyActions() {
        return getCommand().hasAnyActions();
    }

    public boolean isAutomaticUndoActions() {
        return getCommand().isAutomaticUndoActions();
    }

    /**
     * Arguments are reversed so newer instances sort first: one created at 10s sorts before one
     * created at 5s.
     */
    @Override
    public int compareTo(TaskInstance o) {
        return o.getCreated().compareTo(getCreated());
    }
    
    /**
     * Calls getCommand, so printing may decode the command bytes; the label
     * applyActionsAutomatically shows alertAutomatically.
     */
    @Override
    public String toString() {
        return "TaskInstance{" + "uid=" + uid + ", parentTemplateId=" + parentTemplateId + ", displayName=" + displayName 
                + ", created=" + created + ", priority=" + priority + ", waitForOfflineDevices=" + waitForOfflineDevices 
                + ", runOnallDevices=" + runOnallDevices + ", applyActionsAutomatically=" + alertAutomatically + ", commandType=" 
                + commandType + ", baseCommmand=" + getCommand() + '}';
    }    

    /**
     * Hash covers displayName, created and uid, the same fields equals compares; setDisplayName
     * can change displayName and so the hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.displayName);
        hash = 79 * hash + Objects.hashCode(this.created);
        hash = 79 * hash + Objects.hashCode(this.uid);
        return hash;
    }

    /**
     * Equal only for the exact same class with matching displayName, uid and created; device
     * states and command are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TaskInstance other = (TaskInstance) obj;
        if (!Objects.equals(this.displayName, other.displayName)) {
            return false;
        }
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        if (!Objects.equals(this.created, other.created)) {
            return false;
        }
        return true;
    }
    
}
