package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for Confluence Cloud, under "/wiki" of the site: REST API v2 for the spaces,
 * v1 for the rest (users, groups, the current user, the content and its CQL search).
 */
public class ConfluenceV2Rest extends ConfluenceRestBase {

    public ConfluenceV2Rest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    @Override
    protected String getRestContext() {
        // Cloud serves v1 under "/wiki" of the site.
        return "/wiki/rest/api";
    }

    @Override
    protected String getLinkBase() {
        return baseUrl + "/wiki";
    }

    @Override
    protected String getSpacesUrl() {
        // Replaces the v1 space list with v2, at 250 per page. The v2 next links start with
        // "/wiki/", which linkTo puts after baseUrl rather than the link base.
        return baseUrl + "/wiki/api/v2/spaces?limit=250";
    }
}
