package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * How a REST client proves who it is to an Atlassian server.
 */
public interface IAtlassianAuthToken {

    /**
     * The value of the request's Authorization header.
     */
    String getAuthorizationHeader();
}
