package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;

/**
 * The REST client for a Bitbucket server (Data Center / on-prem).
 *
 * <p>Not yet done, like {@link BitBucketRest}: the later Atlassian connector issue completes it.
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
    public String getContext() {
        return "/rest/api/latest";
    }
}
