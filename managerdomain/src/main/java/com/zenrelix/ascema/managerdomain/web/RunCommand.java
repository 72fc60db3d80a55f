/*
 * Holds the settings for starting a job from a template: its name, priority, target devices, and
 * two flags for alerting and quiet time. Values are set once through the constructor and read back
 * through getters. The no-argument constructor leaves every reference null and every flag false.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.JobPriority;

import java.io.Serializable;
import java.util.List;

public class RunCommand implements Serializable {

    private static final long serialVersionUID = 1L;
    private String templateId;
    private String name;
    private JobPriority priority;
    private boolean runOnAllDevices;
    private List<String> deviceIds;
    private boolean alertAutomatically;
    private boolean overrideQuietTime;

    public RunCommand() {
    }

    /**
     * The last two parameters are renamed when stored: alertWhenJobIsDone becomes
     * alertAutomatically and overrideQuiet becomes overrideQuietTime.
     */
    public RunCommand(final String templateId, final String name, final JobPriority priority, final boolean runOnAllDevices,
            final List<String> deviceIds, final boolean alertWhenJobIsDone, final boolean overrideQuiet) {
        this.templateId = templateId;
        this.name = name;
        this.priority = priority;
        this.runOnAllDevices = runOnAllDevices;
        // The list is kept by reference, so later changes to the caller's list show through
        // getDeviceIds.
        this.deviceIds = deviceIds;
        this.alertAutomatically = alertWhenJobIsDone;
        this.overrideQuietTime = overrideQuiet;
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public String getName() {
        return this.name;
    }

    public JobPriority getPriority() {
        return this.priority;
    }

    public boolean isRunOnAllDevices() {
        return this.runOnAllDevices;
    }

    public List<String> getDeviceIds() {
        return this.deviceIds;
    }

    public boolean isAlertAutomatically() {
        return this.alertAutomatically;
    }

    public boolean isOverrideQuietTime() {
        return this.overrideQuietTime;
    }

}
