package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for Confluence Cloud (REST API v2).
 *
 * <p>Not yet done, like {@link ConfluenceRestBase}: the later Atlassian connector issue completes
 * it.
 */
public class ConfluenceV2Rest extends ConfluenceRestBase {

    public ConfluenceV2Rest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }
}
