/*
 * Keeps the latest Confluence space list for each host in memory, each event replacing a host's
 * list whole under the instance lock. Readers get the stored list sorted, and export to the
 * primary manager wraps each host's spaces in one cloud-items message.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.managerevents.AtlassianSpacesEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class ConfluenceSpaceCache {

    private static final Logger LOG = Logger.getLogger(ConfluenceSpaceCache.class.getName());

    Map<String, List<AtlassianSpace>> hostToSpace = new HashMap<>();

    public synchronized void add(AtlassianSpacesEvent ev){
        // The space count is logged before the host check, so events without a host still appear
        // in the log but are not stored.
        LOG.log(Level.INFO,"add {0} spaces for {1}",new Object[]{ev.getSpaces().size(),ev.getHost()});
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            hostToSpace.put(ev.getHost(), ev.getSpaces());
        }
    }

    public synchronized List<AtlassianSpace> getForHost(String host){
        if(hostToSpace.containsKey(host)){
            List<AtlassianSpace> ret = hostToSpace.get(host);
            // Sorting happens on the cached list in place, so the returned list is the stored one
            // and stays sorted for later reads.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host gets an immutable empty list, and nothing is added to the map.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToSpace.remove(host);
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToSpace.keySet()) {
            List<AtlassianSpace> repos = hostToSpace.get(host);
            // Produces exactly one message per cached host, each tagged as CONFLUENCE_SPACE.
            ret.add(CloudItemsFactory.toMessage("", repos, CloudItemType.CONFLUENCE_SPACE));
        }
        return ret;
    }

}
