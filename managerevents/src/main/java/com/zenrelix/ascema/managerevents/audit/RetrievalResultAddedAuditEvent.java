/*
 * Wraps one retrieval result in an audit event, storing the given reference unchanged for
 * getResult to return.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;

public class RetrievalResultAddedAuditEvent {

    private final RetrievalResult result;

    public RetrievalResultAddedAuditEvent(RetrievalResult result) {
        this.result = result;
    }

    public RetrievalResult getResult() {
        return result;
    }
}
