package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Open a file on the endpoint, from a link in the UI.
 */
public class OpenFileServerMessage extends ServerNotificationBase {

    private static final long serialVersionUID = 1L;

    private String filepath;
    private String link;

    /**
     * Needed for JSON reading.
     */
    private OpenFileServerMessage() {
    }

    /**
     * Both values are kept as given, with no checks. Either may be null, and the receiver has to
     * handle that.
     */
    public OpenFileServerMessage(String filepath, String link) {
        super(NotificationType.OPEN_FILE);
        this.filepath = filepath;
        this.link = link;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getLink() {
        return link;
    }
}
