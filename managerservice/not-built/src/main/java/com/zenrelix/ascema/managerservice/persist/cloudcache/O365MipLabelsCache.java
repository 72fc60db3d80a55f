/*
 * Keeps the latest MIP label list per host, replaced whole by each event with a non-empty host and
 * dropped on clear. Reads return it sorted in natural order, or an immutable empty list when
 * nothing is cached. A separate method builds a default label list from MIPLabelDefaults,
 * independent of any host.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.domainmodelpublic.pattern.MIPLabelDefaults;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.managerevents.O365MipLabelsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

/**
 * Cache of MIP labels for endpoints
 */
@Service
public class O365MipLabelsCache {

    private final static Logger LOG = Logger.getLogger(O365MipLabelsCache.class.getName());

    Map<String, List<MIPLabel>> hostToLabels = new HashMap();

    public O365MipLabelsCache() {

    }

    public synchronized void add(O365MipLabelsEvent ev) {
        // An event without a host is logged as a warning and ignored, so no list is keyed by an
        // empty host.
        if(ev.getHost() != null && !ev.getHost().isEmpty()) {
            LOG.log(Level.INFO, "set {0} mip labels", ev.getLabels().size());
            hostToLabels.put(ev.getHost(), ev.getLabels());
        } else {
            LOG.warning("No host in O365MipLabelsEvent");
        }
    }

    public synchronized List<MIPLabel> getForHost(String host) {
        if (hostToLabels.containsKey(host)) {
            List<MIPLabel> ret = hostToLabels.get(host);
            // The cached list is sorted in place and returned directly, so callers share it. The
            // elements must be Comparable.
            Collections.sort(ret);
            return ret;
        }
        return Collections.emptyList();
    }

    public synchronized void clearForHost(String host) {
        hostToLabels.remove(host);
    }
    
    /**
     * Builds a fresh list from MIPLabelDefaults on every call. It is not cached or tied to a host,
     * and it touches no shared map, so it is not synchronized.
     */
    public List<MIPLabel> getDefault (){
        List<MIPLabel> ret = new ArrayList<>();
        for (MIPLabelDefaults.DefaultLabel m : MIPLabelDefaults.getDefaultLabels()){
            // Only the id, name and tooltip come from each default. The other string arguments are
            // empty and the three Boolean arguments are TRUE.
            ret.add(new MIPLabel("", m.id(), m.name(), "", "", m.tooltip(), Boolean.TRUE, Boolean.TRUE, Boolean.TRUE));
        }
        return ret;
    }
}
