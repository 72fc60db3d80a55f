package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * No connection to an Atlassian product could be made (no credentials, a failed login, the host
 * out of reach). The message says why.
 */
public class NoAtlassianConnectionException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * RestBase raises this when a request fails with an IOException, timeouts included.
     */
    public NoAtlassianConnectionException(String message) {
        super(message);
    }
}
