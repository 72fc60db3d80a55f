/*
 * Wraps one password-protected result in an audit event; the constructor stores the reference
 * unchanged and getResult returns that same reference.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;

public class PasswordProtectedResultAuditEvent {
    private final PasswordProtectedResult result;

    public PasswordProtectedResultAuditEvent(PasswordProtectedResult result) {
        this.result = result;
    }

    public PasswordProtectedResult getResult() {
        return result;
    }
}
