/*
 * Immutable report on one quarantine job for one file on one device: task id, success flag and
 * failure message, all fixed at construction.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * Contains relevant information as to the success (or failure) of the carrying out of a bulk/single quarantine action
 *
 */
public class QuarantineJobUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String taskId;
    private final String deviceId;
    private final String filePath;
    private final boolean success;
    private final String failureMessage;

    /**
     * Nothing is checked here, and failureMessage is stored even when success is true, so readers
     * should test isSuccess first.
     */
    public QuarantineJobUpdate(String taskId, String deviceId, String filePath, boolean success, String failureMessage) {
        this.taskId = taskId;
        this.deviceId = deviceId;
        this.filePath = filePath;
        this.success = success;
        this.failureMessage = failureMessage;
    }

    /**
     * Static accessor that returns the serialVersionUID constant, 1L.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
