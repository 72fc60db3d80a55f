package com.zenrelix.ascema.core.events;

/**
 * The e-mail address of this device's user was changed on the manager.
 */
public class EmailChangedOnServerEvent {

    private final String email;

    /**
     * The address is not checked, so null or empty reach handlers as given.
     */
    public EmailChangedOnServerEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
