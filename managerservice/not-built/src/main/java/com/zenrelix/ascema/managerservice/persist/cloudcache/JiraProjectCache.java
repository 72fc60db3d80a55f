/*
 * Keeps the latest Jira project list per host, replacing it whole on each event that carries a
 * non-empty host. Reads sort the stored list in natural order and return it, or an immutable empty
 * list when nothing is cached. Methods synchronize on the instance.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of Jira projects for manager.
 */

@Service
public class JiraProjectCache {

    private final static Logger LOG = Logger.getLogger(JiraProjectCache.class.getName());

    Map<String, List<JiraProject>> hostToProj = new HashMap();

    public JiraProjectCache() {

    }

    public synchronized void add(JiraProjectsEvent ev) {
        LOG.log(Level.INFO, "add {0} jira projects for {1}", new Object[]{ev.getProjects().size(), ev.getHost()});
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            hostToProj.put(ev.getHost(), ev.getProjects());
        }
    }

    public synchronized List<JiraProject> getForHost(String host) {
        if (hostToProj.containsKey(host)) {
            List<JiraProject> ret = hostToProj.get(host);
            // The sort is in place on the map's list, so the returned list is the cached object,
            // not a copy. Its elements must be Comparable.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToProj.remove(host);
    }
}
