package com.zenrelix.ascema.endpointcommon.messages;

/**
 * Answer to the manager's check whether Alfresco is installed at a path on the endpoint.
 */
public class AlfrescoPathMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private boolean ok;
    private String reason;
    private String path;

    /**
     * Needed for JSON reading.
     */
    private AlfrescoPathMessage() {
    }

    /**
     * ok says whether Alfresco was found at path. reason is stored as given either way, with no
     * check that it is set when ok is false.
     */
    public AlfrescoPathMessage(boolean ok, String reason, String deviceId, String path) {
        super(deviceId, AgentMessageType.ALFRESCO_PATH);
        this.ok = ok;
        this.reason = reason;
        this.path = path;
    }

    public boolean isOk() {
        return ok;
    }

    public String getReason() {
        return reason;
    }

    public String getPath() {
        return path;
    }
}
