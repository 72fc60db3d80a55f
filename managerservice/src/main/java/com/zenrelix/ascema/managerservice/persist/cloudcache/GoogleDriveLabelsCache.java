/*
 * Keeps the latest Google Drive label list for each host in memory, replacing a host's list whole
 * on each event, with all methods locking the same instance. Reads return the stored list sorted,
 * and requestAllObjectsForPrimaryManager wraps each host's labels in one cloud-items message for
 * the primary manager.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.managerevents.GoogleDriveLabelsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class GoogleDriveLabelsCache {

    private static final Logger LOG = Logger.getLogger(GoogleDriveLabelsCache.class.getName());

    Map<String, List<GoogleDriveLabel>> hostToLabels = new HashMap<>();

    public synchronized void add(GoogleDriveLabelsEvent ev){
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            // Unlike the other list caches, the label count is logged only once a host is present,
            // and a missing or empty host produces a warning instead.
            LOG.log(Level.INFO,"set {0} gdrive labels",ev.getLabels().size());
            hostToLabels.put(ev.getHost(), ev.getLabels());
        }else {
            LOG.warning("No host in googleLabelsEvent");
        }
    }

    public synchronized List<GoogleDriveLabel> getForHost(String host){
        if(hostToLabels.containsKey(host)){
            List<GoogleDriveLabel> ret = hostToLabels.get(host);
            // Sorts the cached list itself in place and returns it without copying, so a caller
            // that changes the result changes the cache.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host yields an immutable empty list, and the map is untouched.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToLabels.remove(host);
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToLabels.keySet()) {
            List<GoogleDriveLabel> repos = hostToLabels.get(host);
            // One message per cached host, each tagged GOOGLE_DRIVE_LABELS.
            ret.add(CloudItemsFactory.toMessage("", repos,CloudItemType.GOOGLE_DRIVE_LABELS));
        }
        return ret;
    }

}
