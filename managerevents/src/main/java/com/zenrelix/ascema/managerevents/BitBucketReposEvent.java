/*
 * Bundles the BitbucketRepo list reported for a device and host.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.util.List;

public class BitBucketReposEvent {
    private final String deviceId;
    private final List<BitbucketRepo> repos;
    private final String host;

    /**
     * Host comes before device id. The repos list is stored by reference without a copy, so the
     * caller and any reader of getRepos share one list.
     */
    public BitBucketReposEvent(String host, String deviceId, List<BitbucketRepo> repos) {
        this.deviceId = deviceId;
        this.repos = repos;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<BitbucketRepo> getRepos() {
        return repos;
    }

    public String getHost() {
        return host;
    }


}
