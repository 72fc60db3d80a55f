/*
 * Keeps the latest list of Jira service desks for each host in memory, replacing a host's whole
 * list on each event and returning it sorted on lookup. Every method locks on the instance, so
 * adds, reads and clears do not interleave.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;
import com.zenrelix.ascema.managerevents.JiraServiceDesksEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Stores and retrieves the jira service desks in memory, per host
 *
 */
@Service
public class JiraServiceDeskCache {
  private static final Logger LOG = Logger.getLogger(JiraServiceDeskCache.class.getName());
  Map<String, List<JiraServiceDesk>> hostToDesks = new HashMap<>();


  public synchronized void add(JiraServiceDesksEvent ev) {
    LOG.log(Level.INFO, "add {0} jira service desks for {1}",
            new Object[]{ev.getDesks().size(), ev.getHost()});
    // Events with a null or empty host are only logged, never stored.
    if (ev.getHost() != null && !ev.getHost().isEmpty()) {
      hostToDesks.put(ev.getHost(), ev.getDesks());
    }
  }

  public synchronized List<JiraServiceDesk> getForHost(String host) {
    if (hostToDesks.containsKey(host)) {
      List<JiraServiceDesk> ret = hostToDesks.get(host);
      // Sorts the stored list in place and returns it, so callers get the cached list itself.
      Collections.sort(ret);
      return ret;
    }
    return Collections.emptyList();
  }

  public synchronized void clearForHost(String host) {
    hostToDesks.remove(host);
  }
}
