package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * An Atlassian server answered a request with a server error (HTTP 5xx). The message holds the
 * url and the status.
 */
public class FiveHundredException extends Exception {

    private static final long serialVersionUID = 42L;

    /**
     * RestBase raises this for every status from 500 up.
     */
    public FiveHundredException(String message) {
        super(message);
    }
}
