/*
 * Wraps one quarantine result in an audit event, storing the given reference unchanged for
 * getResult to return.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

public class QuarantineResultAuditEvent {

    private final QuarantineResult result;

    public QuarantineResultAuditEvent(QuarantineResult result) {
        this.result = result;
    }

    public QuarantineResult getResult() {
        return result;
    }
}
