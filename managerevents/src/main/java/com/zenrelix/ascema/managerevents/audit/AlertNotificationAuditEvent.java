/*
 * Records one alert notification as an audit event: the task and device it concerns, the email
 * address used, and the send-status flag, all fixed at construction.
 */
package com.zenrelix.ascema.managerevents.audit;

public class AlertNotificationAuditEvent {

private final String taskId;
private final String deviceId;
private final String email;
/**
 * Stored exactly as the caller passes it and returned unchanged by isEmailSendStatus.
 */
private final boolean emailSendStatus;

    public AlertNotificationAuditEvent(String taskId, String deviceId, String email, boolean emailSendStatus) {
        this.taskId = taskId;
        this.deviceId = deviceId;
        this.email = email;
        this.emailSendStatus = emailSendStatus;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailSendStatus() {
        return emailSendStatus;
    }
}
