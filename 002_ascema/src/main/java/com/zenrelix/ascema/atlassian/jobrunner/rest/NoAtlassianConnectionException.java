package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * No connection to an Atlassian product could be made (no credentials, a failed login, the host
 * out of reach). The message says why.
 */
public class NoAtlassianConnectionException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * The reason the parts of the Atlassian connector that are not yet done give (a later
     * Atlassian connector issue completes them): each request, job or monitor of those parts ends
     * with it the way it ends when the server is out of reach.
     */
    public static final String NOT_YET_DONE = "The Atlassian connector is not yet done in this build";

    public NoAtlassianConnectionException(String message) {
        super(message);
    }
}
