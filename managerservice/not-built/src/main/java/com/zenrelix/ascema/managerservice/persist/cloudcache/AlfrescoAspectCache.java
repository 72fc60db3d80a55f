/*
 * Keeps the latest aspect tree reported for each Alfresco host, in memory and keyed by host
 * string. Each event replaces the whole entry for its host, and clearing drops it. All methods
 * lock the instance, so events and reads from different threads do not interleave.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of aspects for Alfresco endpoints
 */

@Service
public class AlfrescoAspectCache {

    private final static Logger LOG = Logger.getLogger(AlfrescoAspectCache.class.getName());

    Map<String, AspectTree> hostToAspect = new HashMap();

    public AlfrescoAspectCache() {

    }

    public synchronized void add(AlfrescoAspectsEvent ev) {
        LOG.log(Level.INFO, "add aspects for {0}", ev.getHost());
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            hostToAspect.put(ev.getHost(), ev.getAspects());
        }
    }

    public synchronized AspectTree getForHost(String host) {
        if (hostToAspect.containsKey(host)) {
            return hostToAspect.get(host);
        }
        // A miss returns a fresh tree built from the host rather than null. It is not stored, so
        // each miss builds a new one.
        return new AspectTree(host);
    }

    public synchronized void clearForHost(String host) {
        hostToAspect.remove(host);
    }
}
