package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for a Bitbucket server (Data Center / on-prem), whose REST API is under the
 * host the credentials name.
 *
 * <p>Branches, commits and content are not yet done, like {@link BitBucketRest}.
 */
public class BitBucketRestOnPrem extends BitBucketRest {

    public BitBucketRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    @Override
    public boolean isOnPrem() {
        return true;
    }

    @Override
    protected String getApiUrl() {
        return baseUrl;
    }

    @Override
    protected String getRepositoriesUrl(int start) {
        return baseUrl + getContext() + "/repos?limit=100&start=" + start;
    }

    @Override
    public String getContext() {
        return "/rest/api/latest";
    }
}
