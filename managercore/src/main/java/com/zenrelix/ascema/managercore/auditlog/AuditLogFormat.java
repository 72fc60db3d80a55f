/*
 * Lists the audit log output formats, which JSON carries as numbers: SPLUNK is 0 and ECS is 1, so
 * reordering the constants changes the stored values.
 */
package com.zenrelix.ascema.managercore.auditlog;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AuditLogFormat {
    SPLUNK,ECS;
    
    
    // serialized as its ordinal
    @JsonValue
    public int toValue() {
        return this.ordinal();
    }
}
