/*
 * Delivers DatabaseQueryTestResults for a device.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;

public class DBTestResultsEvent {
    private final String deviceId;
    /**
     * Named status, though it holds the whole test results object that getStatus returns.
     */
    private final DatabaseQueryTestResults status;

    public DBTestResultsEvent(String deviceId,  DatabaseQueryTestResults status) {
        this.deviceId = deviceId;
        this.status = status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DatabaseQueryTestResults getStatus() {
        return status;
    }
}
