/*
 * Describes a status change on one file as an audit event: the user and email tied to it, the
 * status with its reason and custom reason text, and the task, device and file path it applies to.
 * All eight values are set once in the constructor and only read afterwards through getters.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

public class FileStatusChangeAuditEvent {
    private final String user;
    private final String email;
    private final ResultStatus status;
    private final ResultStatusReason reason;
    private final String customReason;
    private final String taskId;
    private final String deviceId;
    private final String filePath;

    /**
     * No argument is checked, so nulls pass straight through; five String parameters appear here,
     * so callers must keep the argument order exactly or values land in the wrong fields without
     * any error.
     */
    public FileStatusChangeAuditEvent(String user, String email, ResultStatus status,
                                      ResultStatusReason reason, String customReason,
                                      String taskId, String deviceId, String filePath) {
        this.user = user;
        this.email = email;
        this.status = status;
        this.reason = reason;
        this.customReason = customReason;
        this.taskId = taskId;
        this.deviceId = deviceId;
        this.filePath = filePath;
    }

    public String getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public ResultStatusReason getReason() {
        return reason;
    }

    public String getCustomReason() {
        return customReason;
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
}
