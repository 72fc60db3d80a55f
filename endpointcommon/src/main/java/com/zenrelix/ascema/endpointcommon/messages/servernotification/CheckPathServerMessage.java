package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Check whether Alfresco is installed at a path on the endpoint.
 */
public class CheckPathServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String path;

    /**
     * Needed for JSON reading.
     */
    private CheckPathServerMessage() {
    }

    /**
     * This is the Alfresco check. The path is sent as given; it is not checked or normalised here.
     */
    public CheckPathServerMessage(String path) {
        super(NotificationType.CHECK_PATH);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
