/*
 * Wraps one unprocessable file result in an audit event; the constructor argument res is stored
 * unchanged and returned by getResult.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;

public class UnProcessableFileAuditEvent {

    private final UnprocessableFileResult result;

    public UnProcessableFileAuditEvent(UnprocessableFileResult res) {
        this.result = res;
    }

    public UnprocessableFileResult getResult() {
        return result;
    }
}
