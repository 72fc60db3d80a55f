/*
 * Carries only the username whose notifications changed, set once.
 */
package com.zenrelix.ascema.managerevents;

public class UserNotificationChangeEvent {
    private final String username;

    public UserNotificationChangeEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
