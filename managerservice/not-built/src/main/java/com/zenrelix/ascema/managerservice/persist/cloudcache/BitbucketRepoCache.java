/*
 * Holds the most recent Bitbucket repository list per host and replaces it wholesale on each
 * event. Reads return the cached list in natural order, or an immutable empty list for an unknown
 * host. Clearing drops the host's entry, and every method is synchronized on the instance.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of Bitbucket repos for manager.
 */

@Service
public class BitbucketRepoCache {

    private final static Logger LOG = Logger.getLogger(BitbucketRepoCache.class.getName());

    Map<String, List<BitbucketRepo>> hostToRepo = new HashMap();

    public BitbucketRepoCache() {

    }

    public synchronized void add(BitBucketReposEvent ev) {
        LOG.log(Level.INFO, "add {0} repos for {1}", new Object[]{ev.getRepos().size(), ev.getHost()});
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            hostToRepo.put(ev.getHost(), ev.getRepos());
        }
    }

    public synchronized List<BitbucketRepo> getForHost(String host) {
        if (hostToRepo.containsKey(host)) {
            List<BitbucketRepo> ret = hostToRepo.get(host);
            // The sort runs on the stored list itself, so the caller gets the very list the cache
            // holds, already ordered. Its elements must be Comparable.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToRepo.remove(host);
    }
}
