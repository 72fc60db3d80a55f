package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

/**
 * Result of testing credentials the manager gave the agent.
 */
public class ConnectionResponseMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private ConnectionStatus status;

    /**
     * Needed for JSON reading.
     */
    private ConnectionResponseMessage() {
    }

    /**
     * The argument order is status first, then device id, the reverse of the base constructor.
     */
    public ConnectionResponseMessage(ConnectionStatus status, String deviceId) {
        super(deviceId, AgentMessageType.CONNECTION_RESPONSE);
        this.status = status;
    }

    public ConnectionStatus getStatus() {
        return status;
    }
}
