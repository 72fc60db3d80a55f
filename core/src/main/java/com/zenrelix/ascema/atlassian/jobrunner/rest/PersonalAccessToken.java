package com.zenrelix.ascema.atlassian.jobrunner.rest;

/**
 * A personal access token, sent as a bearer token; no user name goes with it.
 */
public class PersonalAccessToken implements IAtlassianAuthToken {

    private final String token;

    public PersonalAccessToken(String token) {
        this.token = token;
    }

    @Override
    public String getAuthorizationHeader() {
        // The token is sent exactly as stored, after the Bearer prefix, with no encoding.
        return "Bearer " + token;
    }
}
