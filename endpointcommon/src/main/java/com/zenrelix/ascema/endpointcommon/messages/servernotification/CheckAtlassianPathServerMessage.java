package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Check whether Atlassian is installed at a path on the endpoint.
 */
public class CheckAtlassianPathServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String path;

    /**
     * Needed for JSON reading.
     */
    private CheckAtlassianPathServerMessage() {
    }

    /**
     * The path is sent as given; it is not checked or normalised here.
     */
    public CheckAtlassianPathServerMessage(String path) {
        super(NotificationType.CHECK_ATLASSIAN_PATH);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
