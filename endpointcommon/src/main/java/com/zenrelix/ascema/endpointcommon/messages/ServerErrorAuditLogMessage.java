package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

/**
 * An error the agent met on a server or platform it searches, for the manager's audit log.
 */
public class ServerErrorAuditLogMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private String host;
    /**
     * Null when the error is not part of a job.
     */
    private String taskInstanceId;
    private String filePath;
    private String errorMessage;
    private NamedArea area;

    /**
     * Needed for JSON reading.
     */
    private ServerErrorAuditLogMessage() {
    }

    /**
     * Stores every value as given, with no null check. Pass a null taskInstanceId for errors met
     * outside a job; area may be null as well.
     */
    public ServerErrorAuditLogMessage(String deviceId, String host, String taskInstanceId, String filePath,
            String errorMessage, NamedArea area) {
        super(deviceId, AgentMessageType.SERVER_ERROR_AUDIT_LOG);
        this.host = host;
        this.taskInstanceId = taskInstanceId;
        this.filePath = filePath;
        this.errorMessage = errorMessage;
        this.area = area;
    }

    public String getHost() {
        return host;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public NamedArea getArea() {
        return area;
    }
}
