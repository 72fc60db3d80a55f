/*
 * Routes a Notification to a user, to admins or to both, and marks license messages. The
 * constructor is private, so instances come only from the four static factories. An empty username
 * means no specific user, which hasUser checks.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.managerdomain.domain.Notification;

public class NotificationEvent {
    private final String username;
    private final Notification notification;
    private final boolean notifyAdmins;
    private final boolean isLicenseMessage;

    public static NotificationEvent createForUser(String username, Notification n) {
        return new NotificationEvent(username, n, false, false);
    }

    public static NotificationEvent createForUserAndAllAdmins(String username, Notification n) {
        return new NotificationEvent(username, n, true, false);
    }

    /**
     * Admin-only events use an empty username, so hasUser returns false. For example,
     * createForAdmins(n) gives username "", notifyAdmins true and license false.
     */
    public static NotificationEvent createForAdmins(Notification n) {
        return new NotificationEvent("", n, true, false);
    }

    public static NotificationEvent createForAdminLicenseMessage(Notification n) { return new NotificationEvent("", n, true, true); }

    private NotificationEvent(String username, Notification notification, boolean notifyAdmins, boolean isLicenseMessage) {
        this.username = username;
        this.notification = notification;
        this.notifyAdmins = notifyAdmins;
        this.isLicenseMessage = isLicenseMessage;
    }

    /**
     * Throws NullPointerException if a null username came through createForUser or
     * createForUserAndAllAdmins.
     */
    public boolean hasUser() {
        return !this.username.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public Notification getNotification() {
        return notification;
    }

    public boolean isNotifyAdmins() {
        return notifyAdmins;
    }

    public boolean isIsLicenseMessage() {
        return isLicenseMessage;
    }

}
