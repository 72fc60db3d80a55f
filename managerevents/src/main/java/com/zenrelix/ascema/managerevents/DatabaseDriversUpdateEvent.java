/*
 * Carries a device id and its database drivers as one string. The string's format is not
 * interpreted here and is passed on untouched.
 */
package com.zenrelix.ascema.managerevents;

public class DatabaseDriversUpdateEvent {

    private final String deviceId;
    private final String dbDrivers;

    public DatabaseDriversUpdateEvent(String deviceId, String dbDrivers) {
        this.deviceId = deviceId;
        this.dbDrivers = dbDrivers;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDbDrivers() {
        return dbDrivers;
    }
}
