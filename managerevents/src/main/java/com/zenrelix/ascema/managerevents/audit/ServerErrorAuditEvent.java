/*
 * Wraps one server error audit log message in an event; the constructor stores it as given and
 * getMsg returns it.
 */
package com.zenrelix.ascema.managerevents.audit;

import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;

public class ServerErrorAuditEvent {
    private final ServerErrorAuditLogMessage msg;

    public ServerErrorAuditEvent(ServerErrorAuditLogMessage msg) {
        this.msg = msg;
    }

    public ServerErrorAuditLogMessage getMsg() {
        return msg;
    }
}
