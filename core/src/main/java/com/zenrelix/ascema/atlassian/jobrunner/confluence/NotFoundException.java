package com.zenrelix.ascema.atlassian.jobrunner.confluence;

/**
 * An Atlassian server answered that the item asked for is not there (HTTP 404).
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * Callers log the message and go on with empty content.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
