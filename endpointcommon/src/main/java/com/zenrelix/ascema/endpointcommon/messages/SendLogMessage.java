package com.zenrelix.ascema.endpointcommon.messages;

/**
 * The agent's log, sent when the manager asks for it.
 */
public class SendLogMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String log;

    /**
     * Needed for JSON reading.
     */
    private SendLogMessage() {
    }

    /**
     * The whole log travels as one string. log comes before deviceId.
     */
    public SendLogMessage(String log, String deviceId) {
        super(deviceId, AgentMessageType.SEND_LOG);
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
