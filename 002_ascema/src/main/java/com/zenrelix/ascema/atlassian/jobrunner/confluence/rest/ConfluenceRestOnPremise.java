package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for a Confluence server (Data Center / on-prem).
 *
 * <p>Not yet done, like {@link ConfluenceRestBase}: the later Atlassian connector issue completes
 * it.
 */
public class ConfluenceRestOnPremise extends ConfluenceRestBase {

    public ConfluenceRestOnPremise(String host, IAtlassianAuthToken token) {
        super(host, token);
    }
}
