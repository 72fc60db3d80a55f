/*
 * Reports several credential tests in one agent message: a list of ConnectionStatus values, stored
 * as given, under type CONNECTION_RESPONSE_MULTIPLE.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.util.List;

/**
 * Results of testing several credentials at once.
 */
public class MultipleConnectionResponseMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private List<ConnectionStatus> statuses;

    /**
     * Needed for JSON reading.
     */
    private MultipleConnectionResponseMessage() {
    }

    /**
     * The status list comes before the device id, matching ConnectionResponseMessage.
     */
    public MultipleConnectionResponseMessage(List<ConnectionStatus> statuses, String deviceId) {
        super(deviceId, AgentMessageType.CONNECTION_RESPONSE_MULTIPLE);
        this.statuses = statuses;
    }

    public List<ConnectionStatus> getStatuses() {
        return statuses;
    }
}
