/*
 * Reports Progress for one task on one device. The three values are fixed at construction.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.Progress;

public class ProgressEvent {
    private final String deviceId;
    private final String taskId;
    private final Progress progress;

    public ProgressEvent(String deviceId,
                         String taskId,
                         Progress progress) {
        this.deviceId = deviceId;
        this.taskId = taskId;
        this.progress = progress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public Progress getProgress() {
        return progress;
    }

    /**
     * Prints fields unquoted, for example ProgressEvent{deviceId=d1, taskId=t7, progress=...}.
     * Progress is shown through its own toString, and null fields print as null.
     */
    @Override
    public String toString() {
        return "ProgressEvent{" +
                "deviceId=" + deviceId +
                ", taskId=" + taskId +
                ", progress=" + progress +
                '}';
    }
}
