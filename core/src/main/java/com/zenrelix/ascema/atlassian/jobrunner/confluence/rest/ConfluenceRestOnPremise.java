package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for a Confluence server (Data Center / on-prem): its REST API is at
 * "/rest/api" under the host the credentials name (with any context path, e.g.
 * "https://x.example/confluence").
 */
public class ConfluenceRestOnPremise extends ConfluenceRestBase {

    public ConfluenceRestOnPremise(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    @Override
    protected String getRestContext() {
        return "/rest/api";
    }

    @Override
    protected String getLinkBase() {
        // Relative links in answers are put directly after baseUrl, context path included.
        return baseUrl;
    }
}
