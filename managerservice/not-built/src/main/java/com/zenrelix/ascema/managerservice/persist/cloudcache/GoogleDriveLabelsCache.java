/*
 * Keeps the latest Google Drive label list per host in memory. Each event with a non-empty host
 * replaces that host's list. Reads give the list sorted in natural order, or an immutable empty
 * list for unknown hosts, and clearing removes the entry. All methods lock the instance.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managerevents.GoogleDriveLabelsEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of labels for Googledrive endpoints
 */
@Service
public class GoogleDriveLabelsCache {

    private final static Logger LOG = Logger.getLogger(GoogleDriveLabelsCache.class.getName());

    Map<String, List<GoogleDriveLabel>> hostToLabels = new HashMap();

    public GoogleDriveLabelsCache() {

    }

    public synchronized void add(GoogleDriveLabelsEvent ev) {
        // Only a non-blank host stores the labels. Otherwise the event is dropped with a warning,
        // so no list is ever keyed by an empty host.
        if(ev.getHost() != null && !ev.getHost().isEmpty()) {
            LOG.log(Level.INFO, "set {0} gdrive labels", ev.getLabels().size());
            hostToLabels.put(ev.getHost(), ev.getLabels());
        } else {
            LOG.warning("No host in googleLabelsEvent");
        }
    }

    public synchronized List<GoogleDriveLabel> getForHost(String host) {
        if (hostToLabels.containsKey(host)) {
            List<GoogleDriveLabel> ret = hostToLabels.get(host);
            // Sorting changes the cached list itself, and that same list is returned to the
            // caller. Its elements must be Comparable.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToLabels.remove(host);
    }
}
