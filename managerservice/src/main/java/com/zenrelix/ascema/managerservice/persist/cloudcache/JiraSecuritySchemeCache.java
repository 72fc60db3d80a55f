/*
 * Keeps the latest Jira issue security levels for each host in memory, replacing a host's list
 * whole on each event under the instance lock. Reads return the stored list sorted, and
 * requestAllObjectsForPrimaryManager wraps each host's levels in one cloud-items message for the
 * primary manager.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.managerevents.JiraSecuritySchemesEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class JiraSecuritySchemeCache {

    private static final Logger LOG = Logger.getLogger(JiraSecuritySchemeCache.class.getName());

    Map<String, List<JiraIssueSecurityLevel>> hostToLevel = new HashMap<>();

    public synchronized void add(JiraSecuritySchemesEvent ev){
        // The event's scheme count is logged before the host check, so events without a host are
        // logged but never stored.
        LOG.log(Level.INFO,"add {0} security schemes for {1}",new Object[]{ev.getSchemes().size(),ev.getHost()});
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            hostToLevel.put(ev.getHost(), ev.getSchemes());
        }
    }

    public synchronized List<JiraIssueSecurityLevel> getForHost(String host){
        if(hostToLevel.containsKey(host)){
            List<JiraIssueSecurityLevel> ret = hostToLevel.get(host);
            // Sorting is done on the cached list in place, and that same list is returned, so
            // callers share the cache's list rather than getting a copy.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host gets an immutable empty list, and nothing is stored for it.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToLevel.remove(host);
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToLevel.keySet()) {
            List<JiraIssueSecurityLevel> repos = hostToLevel.get(host);
            // Produces one message per cached host, each tagged JIRA_SECURITY_LEVEL.
            ret.add(CloudItemsFactory.toMessage("", repos, CloudItemType.JIRA_SECURITY_LEVEL));
        }
        return ret;
    }

}
