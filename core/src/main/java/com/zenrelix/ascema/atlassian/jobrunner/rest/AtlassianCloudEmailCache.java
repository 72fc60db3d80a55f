/*
 * Keeps one email lookup per Atlassian host, each wrapping ConnectAppEmails around an
 * AtlassianCloudEmailFetcher built from that host's configuration; clearing and lookups are passed
 * straight to ConnectAppEmails.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConnectAppEmails;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AtlassianCloudEmailCache {

    private static final System.Logger LOG = System.getLogger(AtlassianCloudEmailCache.class.getName());

    private final ConnectAppEmails connectApp;
    private static final Map<String, AtlassianCloudEmailCache> INSTANCES = new HashMap<>();

    /**
     * Synchronized so concurrent callers for the same host share one instance; a later config with
     * an already-seen host gets the first instance back, and its other settings are not used.
     */
    public static synchronized AtlassianCloudEmailCache getInstance(ConnectAppConfiguration config) {
        if (INSTANCES.containsKey(config.getHost())) {
            return INSTANCES.get(config.getHost());
        }
        AtlassianCloudEmailCache ret = new AtlassianCloudEmailCache(config);
        INSTANCES.put(config.getHost(), ret);
        return ret;
    }
    
    private AtlassianCloudEmailCache(ConnectAppConfiguration config) {
        connectApp = new ConnectAppEmails(new AtlassianCloudEmailFetcher(config));
    }

    public void clear() {connectApp.clear();}
    public Optional<String> getUserEmailFromAccountId(final String accountId)
    {
        return connectApp.getUserEmailFromAccountId(accountId);
    }

    
}
