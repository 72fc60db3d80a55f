package com.zenrelix.ascema.managerdomain.web.importexport;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;

import java.io.Serializable;

/**
 * Unlike the other export types, serVersion is set by its initializer to "3", so even the
 * no-argument constructor yields version "3" and can be told apart from earlier layouts.
 */
public class RTTaskInstanceExport implements Serializable{
    private static final long serialVersionUID = 42L;

    /**
     * Raw command bytes from the task instance; their layout is fixed by
     * TaskInstance.commandBytesForExport, not by this class.
     */
    private byte[] command;
    private String displayName;
    private String created;
    private JobPriority priority;
    private boolean runOnallDevices;
    private boolean applyActionsAutomatically;
    //data for forward/backward compatibility
    private BaseCommand.CommandType commandType;
    private String createdBy;
    private String actionIgnorePathsName;
    private String serVersion = "3";
    
    public RTTaskInstanceExport(){}
    
    /**
     * commandType is never set here, so an export built from a TaskInstance carries a null
     * commandType unless setCommandType is called afterwards.
     */
    public RTTaskInstanceExport(TaskInstance ti){
        this.command = ti.commandBytesForExport();
        this.displayName = ti.getDisplayName();
        // created is kept as the toString form of the creation time; a null creation time throws
        // NullPointerException here.
        this.created = ti.getCreated().toString();
        this.priority = ti.getPriority();
        this.runOnallDevices = ti.isRunOnallDevices();
        // applyActionsAutomatically is filled from the instance's alert-automatically flag, so
        // both names refer to the same setting.
        this.applyActionsAutomatically = ti.isAlertAutomatically();
        this.createdBy = ti.getCreatedBy();
        this.actionIgnorePathsName = ti.getActionIgnorePathsName();
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * @return the priority
     */
    public JobPriority getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(JobPriority priority) {
        this.priority = priority;
    }

    /**
     * @return the command
     */
    public byte[] getCommand() {
        return command;
    }

    /**
     * @param command the command to set
     */
    public void setCommand(byte[] command) {
        this.command = command;
    }

    /**
     * @return the runOnallDevices
     */
    public boolean isRunOnallDevices() {
        return runOnallDevices;
    }

    /**
     * @param runOnallDevices the runOnallDevices to set
     */
    public void setRunOnallDevices(boolean runOnallDevices) {
        this.runOnallDevices = runOnallDevices;
    }

    /**
     * @return the applyActionsAutomatically
     */
    public boolean isApplyActionsAutomatically() {
        return applyActionsAutomatically;
    }

    /**
     * @param applyActionsAutomatically the applyActionsAutomatically to set
     */
    public void setApplyActionsAutomatically(boolean applyActionsAutomatically) {
        this.applyActionsAutomatically = applyActionsAutomatically;
    }

    /**
     * @return the commandType
     */
    public BaseCommand.CommandType getCommandType() {
        return commandType;
    }

    /**
     * @param commandType the commandType to set
     */
    public void setCommandType(BaseCommand.CommandType commandType) {
        this.commandType = commandType;
    }

    /**
     * @return the createdBy
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * @return the serVersion
     */
    public String getSerVersion() {
        return serVersion;
    }

    /**
     * @param serVersion the serVersion to set
     */
    public void setSerVersion(String serVersion) {
        this.serVersion = serVersion;
    }

    /**
     * @return the actionIgnorePathsName
     */
    public String getActionIgnorePathsName() {
        return actionIgnorePathsName;
    }

    /**
     * @param actionIgnorePathsName the actionIgnorePathsName to set
     */
    public void setActionIgnorePathsName(String actionIgnorePathsName) {
        this.actionIgnorePathsName = actionIgnorePathsName;
    }
 
}
