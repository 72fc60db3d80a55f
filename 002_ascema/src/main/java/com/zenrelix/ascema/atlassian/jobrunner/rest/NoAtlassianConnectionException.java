package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * No connection to an Atlassian product could be made (no credentials, a failed login, the host
 * out of reach). The message says why.
 */
public class NoAtlassianConnectionException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * The reason the Atlassian REST clients give while the Atlassian connector is not yet done
     * (it comes with the later Atlassian connector issue): every login fails with it, so every
     * job and monitor for an Atlassian product ends the way it ends when the server is out of
     * reach.
     */
    public static final String NOT_YET_DONE = "The Atlassian connector is not yet done in this build";

    public NoAtlassianConnectionException(String message) {
        super(message);
    }
}
