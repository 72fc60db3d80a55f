/*
 * Keeps the latest MIP label list for each host in memory, replaced whole by each event, with the
 * synchronized methods sharing the instance lock. Reads return the stored list sorted, export
 * wraps each host's labels in one cloud-items message, and getDefault builds a separate list from
 * MIPLabelDefaults that never touches the cache.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.domainmodelpublic.pattern.MIPLabelDefaults;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.managerevents.O365MipLabelsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class O365MipLabelsCache {

    private static final Logger LOG = Logger.getLogger(O365MipLabelsCache.class.getName());

    Map<String, List<MIPLabel>> hostToLabels = new HashMap<>();

    public synchronized void add(O365MipLabelsEvent ev){
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            // The count is logged only when a host is present, and a missing or empty host gets a
            // warning and is not stored.
            LOG.log(Level.INFO,"set {0} mip labels",ev.getLabels().size());
            hostToLabels.put(ev.getHost(), ev.getLabels());
        }else {
            LOG.warning("No host in O365MipLabelsEvent");
        }
    }

    public synchronized List<MIPLabel> getForHost(String host){
        if(hostToLabels.containsKey(host)){
            List<MIPLabel> ret = hostToLabels.get(host);
            // The cached list is sorted in place and returned directly, so the caller holds the
            // cache's own list.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host yields an immutable empty list rather than the defaults from
            // getDefault.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToLabels.remove(host);
    }

    /**
     * Not synchronized, because it reads no cache state. Each call builds a new list with one
     * label per MIPLabelDefaults entry, copying its id, name and tooltip and setting all three
     * Boolean flags to TRUE.
     */
    public List<MIPLabel> getDefault(){
        List<MIPLabel> ret = new ArrayList<>();
        for(MIPLabelDefaults.DefaultLabel m: MIPLabelDefaults.getDefaultLabels()){
            ret.add(new MIPLabel("", m.id(), m.name(), "", "", m.tooltip(),
            		Boolean.TRUE, Boolean.TRUE, Boolean.TRUE));
        }
        return ret;
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToLabels.keySet()) {
            List<MIPLabel> repos = hostToLabels.get(host);
            // One message per cached host, each tagged MIP_LABEL.
            ret.add(CloudItemsFactory.toMessage("", repos,CloudItemType.MIP_LABEL));
        }
        return ret;
    }

}
