/*
 * Wraps the QuarantineResult of a finished quarantine job. No device or job id is held apart from
 * the result.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

public class QuarantineJobDoneEvent {
    private final QuarantineResult result;

    public QuarantineJobDoneEvent(QuarantineResult res) {
        this.result = res;
    }

    public QuarantineResult getResult() {
        return result;
    }
}
