package com.zenrelix.ascema.core.events;

/**
 * The manager asks whether a path exists on the platform this agent connects to.
 */
public class CheckPathEvent {

    private final String path;

    /**
     * The path is passed on as given, with no trimming or check.
     */
    public CheckPathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
