/*
 * Carries one unit of work handed from a manager to an endpoint: the target endpoint, the command
 * to run, its priority, its creator, how actions apply, and optional Atlassian connect app
 * credentials. The command is stored as bytes through CommandSerialiser and only turned back into
 * a BaseCommand when command() is called. Every field is final and is set once by one of the
 * constructors, which take the connect app fields from an Optional or default them to blank.
 * Identity rests on device id, task instance id and command bytes alone; the other fields play no
 * part in equals or hashCode.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionIgnorePaths;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class Job implements Serializable {

    /**
     * Java serialisation checks this value, so changing it makes jobs serialised under the old
     * value fail to load.
     */
    private static final long serialVersionUID = 42L;

    /**
     * The manager that dished this job out
     */
    private final String managerUUID;
    /**
     * This isn't the human assigned device id, but the endpoint id.
     */
    private final String deviceId;
    /**
     * Holds the command in serialised form, read back through command(). It is null when built by
     * the no-argument constructor and a zero-length array for jobs built from a search result.
     */
    private final byte[] commandBytes;
    private final String taskInstanceId;
    private final JobPriority priority;
    private final String displayName;
    private final boolean performActionAutomatically;
    private final ActionIgnorePaths actionIgnorePaths;
    private final String createdBy; // The symbolic ID of the user that created the job
    /**
     * The id of the task template, may be blank if the task was initiated by a search result
     */
    private final String taskTemplateId;

    // Atlassian connect data for accessing and indexing Jira / Confluence data
    private final boolean atlassianUseConnectApp;
    /**
     * Blank unless a connect app configuration was supplied; toString leaves this and the host
     * out.
     */
    private final String atlassianConnectAppPwd;
    private final String atlassianConnectAppHost;

    /**
     * Only used for unit tests
     */
    public static Job createForUnitTests(BaseCommand command) {
        // Passes "taskId" as the task template id and null ignore paths; the private constructor
        // serialises the command right away.
        return new Job("deviceId", command, "taskInstanceId", "name", JobPriority.LOWEST, true, null, "createdBy", "taskId", "manageruid");
    }

    public static Job createForUnitTests(BaseCommand command, String planUuid, String parentId) {
        // Here the plan UUID becomes the task instance id and the parent id becomes the task
        // template id.
        return new Job("deviceId", command, planUuid, "name", JobPriority.LOWEST, true, null, "createdBy", parentId, "manageruid");
    }

    /**
     * This is a dummy job without a command, built from a search result
     */
    public static Job createFromSearchResult(SearchResult sr) {

        // Keeps only the device, job, creator and manager ids from the search result; the command
        // bytes are empty, the display name and template id blank, priority lowest, automatic
        // action off and no connect app.
        return new Job(sr.getDeviceId(), new byte[0], sr.getJobId(), "", JobPriority.LOWEST, false, null, sr.getCreatedBy(), "", sr.getManagerUUID(), Optional.empty());
    }

    /**
     * connectAppOpt must not itself be null, since isPresent is called on it.
     */
    public Job(String deviceId, byte[] commandBytes,
            String taskInstanceId, String displayName, JobPriority priority, boolean autoAction, ActionIgnorePaths actionIgnorePaths, String createdBy, String taskId, String managerUUID, Optional<ConnectAppConfiguration> connectAppOpt) {
        this.deviceId = deviceId;
        this.commandBytes = commandBytes;
        this.taskInstanceId = taskInstanceId;
        this.displayName = displayName;
        this.priority = priority;
        this.createdBy = createdBy;
        this.performActionAutomatically = autoAction;
        this.taskTemplateId = taskId;
        this.managerUUID = managerUUID;
        this.actionIgnorePaths = actionIgnorePaths;

        // Each branch assigns all three connect app fields because every final field must be set
        // exactly once on every path.
        if (connectAppOpt.isPresent()) {
            this.atlassianUseConnectApp = true;
            this.atlassianConnectAppPwd = connectAppOpt.get().getPwd();
            this.atlassianConnectAppHost = connectAppOpt.get().getHost();
        } else {
            this.atlassianConnectAppPwd = "";
            this.atlassianUseConnectApp = false;
            this.atlassianConnectAppHost = "";
        }

    }

    private Job(String deviceId, BaseCommand command,
            String taskInstanceId, String displayName, JobPriority priority, boolean autoAction, ActionIgnorePaths actionIgnorePaths, String createdBy, String taskId, String managerUUID) {
        this.deviceId = deviceId;
        // The command is turned into bytes once, here at construction; later reads go through
        // command().
        this.commandBytes = CommandSerialiser.toByteArray(command);
        this.taskInstanceId = taskInstanceId;
        this.displayName = displayName;
        this.priority = priority;
        this.createdBy = createdBy;
        this.performActionAutomatically = autoAction;
        this.actionIgnorePaths = actionIgnorePaths;
        this.taskTemplateId = taskId;
        this.managerUUID = managerUUID;

        this.atlassianConnectAppHost = "";
        this.atlassianConnectAppPwd = "";
        this.atlassianUseConnectApp = false;

    }

    /**
     * Gives every field a blank or default value: empty strings, MEDIUM priority, null command
     * bytes and ignore paths, and no connect app.
     */
    public Job() {
        // Used for serialisation/deserialisation
        this.deviceId = "";
        this.commandBytes = null;
        this.taskInstanceId = "";
        this.priority = JobPriority.MEDIUM;
        this.performActionAutomatically = false;
        this.createdBy = "";
        this.displayName = "";
        this.taskTemplateId = "";
        this.managerUUID = "";
        this.actionIgnorePaths = null;
        this.atlassianConnectAppPwd = "";
        this.atlassianConnectAppHost = "";
        this.atlassianUseConnectApp = false;

    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return the priority
     */
    public JobPriority getPriority() {
        return priority;
    }

    /**
     * @return the serialised command
     */
    public byte[] getCommandBytes() {
        return commandBytes;
    }

    /**
     * @return whether the action is performed automatically
     */
    public boolean isPerformActionAutomatically() {
        return performActionAutomatically;
    }

    /**
     * @return the actionIgnorePaths
     */
    public ActionIgnorePaths getActionIgnorePaths() {
        return actionIgnorePaths;
    }

    /**
     * Hidden from JSON so the ignore paths appear only once, through getActionIgnorePaths. A null
     * field comes back as an empty Optional.
     */
    @JsonIgnore
    public Optional<ActionIgnorePaths> getActionIgnorePathsOpt() {
        if (this.actionIgnorePaths == null) {
            return Optional.empty();
        }
        return Optional.of(this.actionIgnorePaths);
    }

    /**
     * @return the createdBy
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Hidden from JSON so only the bytes are written. Each call deserialises the stored bytes
     * again, so keep the result if it is needed more than once.
     */
    @JsonIgnore
    public BaseCommand command() {
        return CommandSerialiser.fromByteArray(commandBytes);
    }

    /**
     * @return the taskInstanceId
     */
    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    /**
     * @return the taskTemplateId
     */
    public String getTaskTemplateId() {
        return taskTemplateId;
    }

    /**
     * @return the managerUUID
     */
    public String getManagerUUID() {
        return managerUUID;
    }

    /**
     * @return the atlassianUseConnectApp
     */
    public boolean isAtlassianUseConnectApp() {
        return atlassianUseConnectApp;
    }

    /**
     * @return the atlassianConnectAppPwd
     */
    public String getAtlassianConnectAppPwd() {
        return atlassianConnectAppPwd;
    }

    /**
     * @return the atlassianConnectAppHost
     */
    public String getAtlassianConnectAppHost() {
        return atlassianConnectAppHost;
    }

    @Override
    public String toString() {
        // Prints identifying and descriptive fields only; command bytes, ignore paths and connect
        // app data are left out.
        return "Job{"
                + "managerUUID=" + managerUUID
                + ", deviceId=" + deviceId
                + ", taskInstanceId=" + taskInstanceId
                + ", priority=" + priority
                + ", displayName=" + displayName
                + ", performActionAutomatically=" + performActionAutomatically
                + ", createdBy=" + createdBy
                + ", taskTemplateId=" + taskTemplateId
                + '}';
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so jobs that are equal always produce
        // the same hash.
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.deviceId);
        // Hashes the array contents, as equals compares array contents, so equal jobs hash alike.
        hash = 59 * hash + Arrays.hashCode(this.commandBytes);
        hash = 59 * hash + Objects.hashCode(this.taskInstanceId);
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
        // Requires the exact same class rather than instanceof, so an instance of a subclass never
        // equals a plain Job.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Job other = (Job) obj;
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.taskInstanceId, other.taskInstanceId)) {
            return false;
        }
        // Compares array contents, not references: two jobs holding separately built but identical
        // bytes are equal.
        return Arrays.equals(this.commandBytes, other.commandBytes);
    }

}
