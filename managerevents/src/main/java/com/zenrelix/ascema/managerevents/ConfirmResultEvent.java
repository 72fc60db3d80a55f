/*
 * Copies the job id, device id and PatternMatchResult list out of a ConfirmResult at construction,
 * so listeners get those three values without the rest of the result.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;

import java.util.List;

public class ConfirmResultEvent {
    private final String jobId;
    private final String deviceId;
    private final List<PatternMatchResult> results;

    /**
     * res must not be null, since its getters are called at once. The results list is taken by
     * reference.
     */
    public ConfirmResultEvent(ConfirmResult res) {
        this.jobId = res.getJobId();
        this.deviceId = res.getDeviceId();
        this.results = res.getResults();
    }

    public String getJobId() {
        return jobId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<PatternMatchResult> getResults() {
        return results;
    }
}
