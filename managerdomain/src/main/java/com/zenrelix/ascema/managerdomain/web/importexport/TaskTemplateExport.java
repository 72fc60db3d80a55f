/*
 * Captures a task template in a portable form. The copy constructor reads its values from a
 * TaskTemplate, while the no-argument constructor and the setters let a reader rebuild an instance
 * from exported data. The copy constructor never sets serVersion, so every export it makes carries
 * the initializer's version. All other state is plain fields, and nothing checks what is set.
 */
package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;

import java.io.Serializable;

/**
 * Export form of a task template (search, retrieval, database or knowledge base). Importers skip
 * serVersion "1", which is too old to migrate; the initializer sets the current version "3", so a
 * default instance counts as current too.
 */
public class TaskTemplateExport implements Serializable {
    /**
     * Java serialization compares this value when reading, so changing it makes instances written
     * with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 42L;

    /**
     * Raw command bytes from the template, as given by TaskTemplate.commandBytesForExport.
     */
    private byte[] command;
    private String displayName;
    /**
     * Held as the toString text of the template's creation value, so a reader has to parse that
     * text back.
     */
    private String created;
    private JobPriority priority;
    private boolean alertAutomatically;
    //data for forward/backward compatibility
    private BaseCommand.CommandType commandType;
    private String ignorePathsCollectionName;
    private String serVersion = "3";

    public TaskTemplateExport() {}

    /**
     * getCreated() is dereferenced directly, so a template with no creation value makes this
     * constructor throw NullPointerException.
     */
    public TaskTemplateExport(TaskTemplate tt) {
        this.command = tt.commandBytesForExport();
        this.displayName = tt.getDisplayName();
        this.created = tt.getCreated().toString();
        this.priority = tt.getPriority();
        this.alertAutomatically = tt.isAlertAutomatically();
        this.commandType = tt.getCommandType();
        this.ignorePathsCollectionName = tt.getActionIgnorePathsName();
    }

    /**
     * Returns the stored array itself, and setCommand stores the array it is given, so changing
     * that array's contents afterwards changes this export.
     */
    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public JobPriority getPriority() {
        return priority;
    }

    public void setPriority(JobPriority priority) {
        this.priority = priority;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    public void setAlertAutomatically(boolean alertAutomatically) {
        this.alertAutomatically = alertAutomatically;
    }

    public BaseCommand.CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(BaseCommand.CommandType commandType) {
        this.commandType = commandType;
    }

    public String getIgnorePathsCollectionName() {
        return ignorePathsCollectionName;
    }

    public void setIgnorePathsCollectionName(String ignorePathsCollectionName) {
        this.ignorePathsCollectionName = ignorePathsCollectionName;
    }

    public String getSerVersion() {
        return serVersion;
    }

    public void setSerVersion(String serVersion) {
        this.serVersion = serVersion;
    }
}
