/*
 * Keeps the latest Jira project list for each host in memory, replaced whole by each event, with
 * all access serialized on the instance lock. Reads return the stored list sorted, and the export
 * method turns each host's projects into one cloud-items message for the primary manager.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.managerevents.JiraProjectsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class JiraProjectCache {

    private static final Logger LOG = Logger.getLogger(JiraProjectCache.class.getName());

    Map<String, List<JiraProject>> hostToProj = new HashMap<>();

    public synchronized void add(JiraProjectsEvent ev){
        // The project count is logged before the host is checked, so an event with no host is
        // still logged and then ignored.
        LOG.log(Level.INFO,"add {0} jira projects for {1}",new Object[]{ev.getProjects().size(),ev.getHost()});
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            hostToProj.put(ev.getHost(), ev.getProjects());
        }
    }

    public synchronized List<JiraProject> getForHost(String host){
        if(hostToProj.containsKey(host)){
            List<JiraProject> ret = hostToProj.get(host);
            // The cached list is sorted in place and handed back directly, so later reads see the
            // same sorted list.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host yields an immutable empty list.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToProj.remove(host);
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToProj.keySet()) {
            List<JiraProject> repos = hostToProj.get(host);
            // Exactly one message per cached host, each tagged JIRA_PROJECT.
            ret.add(CloudItemsFactory.toMessage("", repos, CloudItemType.JIRA_PROJECT));
        }
        return ret;
    }

}
