/*
 * Holds the most recent list of Atlassian spaces per host, replacing the whole list on every event
 * that names a non-empty host. Reads return the cached list sorted in natural order, or an
 * immutable empty list when the host is unknown. Every method is synchronized on the instance.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of Atlassian Spaces for manager.
 */

@Service
public class ConfluenceSpaceCache {

    private final static Logger LOG = Logger.getLogger(ConfluenceSpaceCache.class.getName());

    Map<String, List<AtlassianSpace>> hostToSpace = new HashMap();

    public ConfluenceSpaceCache() {

    }

    public synchronized void add(AtlassianSpacesEvent ev) {
        LOG.log(Level.INFO, "add {0} spaces for {1}", new Object[]{ev.getSpaces().size(), ev.getHost()});
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            hostToSpace.put(ev.getHost(), ev.getSpaces());
        }
    }

    public synchronized List<AtlassianSpace> getForHost(String host) {
        if (hostToSpace.containsKey(host)) {
            List<AtlassianSpace> ret = hostToSpace.get(host);
            // The stored list is sorted in place and returned directly, so callers share the
            // cache's own list object. Its elements must be Comparable.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToSpace.remove(host);
    }
}
