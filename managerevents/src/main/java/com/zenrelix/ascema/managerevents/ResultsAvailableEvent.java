/*
 * Tells listeners a job's results exist for a device. Only the two ids are stored, read from a
 * BaseResult or given directly.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.BaseResult;

public class ResultsAvailableEvent {
    private final String jobId;
    private final String deviceId;

    /**
     * res must be non-null, and only its ids are kept.
     */
    public ResultsAvailableEvent(BaseResult res) {
        this.jobId = res.getJobId();
        this.deviceId = res.getDeviceId();
    }

    public ResultsAvailableEvent(String jid, String deviceId) {
        this.jobId = jid;
        this.deviceId = deviceId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getDeviceId() {
        return deviceId;
    }


}
