/*
 * Keeps the latest aspect tree reported for each host in memory, with every method locking the
 * same instance. Each event replaces a host's tree whole. The map can be copied out for the
 * primary manager and merged back in with addAll.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.managerevents.AlfrescoAspectsEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class AlfrescoAspectCache {

    private static final Logger LOG = Logger.getLogger(AlfrescoAspectCache.class.getName());

    Map<String, AspectTree> hostToAspect = new HashMap<>();

    public synchronized void add(AlfrescoAspectsEvent ev){
    	LOG.log(Level.INFO,"add aspects for {0}",ev.getHost());
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            // A null or empty host is logged but dropped, and a later event for the same host
            // overwrites the earlier tree.
            hostToAspect.put(ev.getHost(), ev.getAspects());
        }
    }

    public synchronized AspectTree getForHost(String host){
        if(hostToAspect.containsKey(host)){
            return hostToAspect.get(host);
        }else {
        	// An unknown host gets a new tree built from its name, which is not stored, so the map
        	// is left unchanged.
        	return new AspectTree(host);
        }
    }

    public synchronized void clearForHost(String host){
        hostToAspect.remove(host);
    }

    public synchronized Map<String, AspectTree> requestAllObjectsForPrimaryManager(){
        return new HashMap<>(hostToAspect);
    }

    public synchronized void addAll(Map<String, AspectTree> in){
        for (String host: in.keySet()) {
            hostToAspect.put(host, in.get(host));
        }
    }

}
