/*
 * Holds the latest Jira issue security levels per host, as delivered by security-scheme events.
 * Each event with a non-empty host replaces the host's whole list. Reads return it sorted in
 * natural order, or an immutable empty list for an unknown host, and every method synchronizes on
 * the instance.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of Jira issue security levels for manager.
 */
@Service
public class JiraSecuritySchemeCache {

    private final static Logger LOG = Logger.getLogger(JiraSecuritySchemeCache.class.getName());

    Map<String, List<JiraIssueSecurityLevel>> hostToLevel = new HashMap();

    public JiraSecuritySchemeCache() {

    }

    public synchronized void add(JiraSecuritySchemesEvent ev) {
        LOG.log(Level.INFO, "add {0} security schemes for {1}", new Object[]{ev.getSchemes().size(), ev.getHost()});
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            this.hostToLevel.put(ev.getHost(), ev.getSchemes());
        }
    }

    public synchronized List<JiraIssueSecurityLevel> getForHost(String host) {
        if (hostToLevel.containsKey(host)) {
            List<JiraIssueSecurityLevel> ret = hostToLevel.get(host);
            // The sort changes the stored list directly, and the caller receives that same list.
            // Elements must be Comparable for the natural ordering to work.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToLevel.remove(host);
    }
}
