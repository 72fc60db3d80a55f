/*
 * Announces database search results for a job on a device. It holds only the two ids, not the
 * DatabaseSearchResult itself.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;

public class DatabaseResultsAvailableEvent {
    private final String jobId;
    private final String deviceId;


    /**
     * Takes both ids from a search result, which must be non-null. The second constructor serves
     * callers that already hold the ids.
     */
    public DatabaseResultsAvailableEvent(DatabaseSearchResult res) {
        this.jobId = res.getJobId();
        this.deviceId = res.getDeviceId();
    }

    public DatabaseResultsAvailableEvent(String jid, String deviceId) {
        this.jobId =jid;
        this.deviceId = deviceId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getDeviceId() {
        return deviceId;
    }


}
