/*
 * Reports a new JobState for one task instance on a device, with two flags: whether to alert
 * automatically and whether everything is done. All values are final, and toString prints every
 * field.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.JobState;

public class JobStateChangeEvent {
    private final String taskInstanceId;
    private final String deviceId;
    private final JobState state;
    private final boolean alertAutomatically;
    private final boolean allDone;

    /**
     * Argument order differs from field order. The two booleans are split, with alertAutomatically
     * third, the new state fourth and alldone last, so mixing up the booleans compiles silently.
     */
    public JobStateChangeEvent(String instanceId, String deviceId, boolean alertAutomatically, JobState newState, boolean alldone) {
        this.taskInstanceId = instanceId;
        this.deviceId = deviceId;
        this.state = newState;
        allDone = alldone;
        this.alertAutomatically = alertAutomatically;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public JobState getState() {
        return state;
    }

    public boolean isAllDone() {
        return allDone;
    }

    public boolean isAlertAutomatically() {
        return alertAutomatically;
    }

    @Override
    public String toString() {
        return "JobStateChangeEvent{" +
                "taskInstanceId=" + taskInstanceId +
                ", deviceId=" + deviceId +
                ", state=" + state +
                ", alertAutomatically=" + alertAutomatically +
                ", allDone=" + allDone +
                '}';
    }
}
