package com.zenrelix.ascema.atlassian.jobrunner.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication with a user (an e-mail address on cloud) and an API key or password.
 */
public class BasicAuthAtlassianToken implements IAtlassianAuthToken {

    private final String user;
    private final String apiKey;

    public BasicAuthAtlassianToken(String user, String apiKey) {
        this.user = user;
        this.apiKey = apiKey;
    }

    @Override
    public String getAuthorizationHeader() {
        // The user and key are joined with a colon and their UTF-8 bytes encoded, so non-ASCII
        // characters in either survive the encoding.
        String pair = user + ":" + apiKey;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
