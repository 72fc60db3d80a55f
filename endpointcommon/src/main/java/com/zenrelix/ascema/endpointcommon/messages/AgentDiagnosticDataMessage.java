/*
 * Carries an agent's live diagnostic data to a manager; the public constructor tags it
 * AGENT_DIAGNOSTIC_DATA, the type receivers dispatch on, and getData returns the payload.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;

/**
 * Live diagnostic data of the agent.
 */
public class AgentDiagnosticDataMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private AgentDiagnosticsLiveData data;

    /**
     * Needed for JSON reading.
     */
    private AgentDiagnosticDataMessage() {
    }

    /**
     * The argument order is device ID and then data, matching the base constructor.
     */
    public AgentDiagnosticDataMessage(String deviceId, AgentDiagnosticsLiveData data) {
        super(deviceId, AgentMessageType.AGENT_DIAGNOSTIC_DATA);
        this.data = data;
    }

    public AgentDiagnosticsLiveData getData() {
        return data;
    }
}
