package com.zenrelix.ascema.core.events;

/**
 * The manager asks whether a Confluence path exists.
 */
public class CheckAtlassianPathEvent {

    private final String path;

    /**
     * The path is passed on as given, with no trimming or check.
     */
    public CheckAtlassianPathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
