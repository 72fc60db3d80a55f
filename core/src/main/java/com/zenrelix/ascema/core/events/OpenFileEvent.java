package com.zenrelix.ascema.core.events;

/**
 * The manager asks to open a file on this device for its user.
 */
public class OpenFileEvent {

    private final String filepath;
    private final String link;

    /**
     * Neither value is checked here, so nulls reach the handler as given.
     */
    public OpenFileEvent(String filepath, String link) {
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
