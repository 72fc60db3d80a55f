/*
 * Keeps the most recent Bitbucket repository list for each host in memory, replaced whole by each
 * event and guarded by the instance lock. Reads return the stored list sorted, and
 * requestAllObjectsForPrimaryManager turns each host's list into one cloud-items message for
 * export.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.managerevents.BitBucketReposEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class BitbucketRepoCache {

    private static final Logger LOG = Logger.getLogger(BitbucketRepoCache.class.getName());

    Map<String, List<BitbucketRepo>> hostToRepo = new HashMap<>();

    public synchronized void add(BitBucketReposEvent ev){
        // The repo count is read before the host check, so events lacking a host are still logged
        // before being ignored.
        LOG.log(Level.INFO,"add {0} repos for {1}",new Object[]{ev.getRepos().size(),ev.getHost()});
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
            hostToRepo.put(ev.getHost(), ev.getRepos());
        }
    }

    public synchronized List<BitbucketRepo> getForHost(String host){
        if(hostToRepo.containsKey(host)){
            List<BitbucketRepo> ret = hostToRepo.get(host);
            // Sorts the cached list itself in place, so the caller gets the stored list rather
            // than a copy, and later reads find it already sorted.
            Collections.sort(ret);
            return ret;
        }else {
            // An unknown host yields an immutable empty list, and nothing is stored.
            return Collections.emptyList();
        }
    }

    public synchronized void  clearForHost(String host){
        hostToRepo.remove(host);
    }

    public synchronized List<CloudItemsMessage> requestAllObjectsForPrimaryManager(){
        List<CloudItemsMessage> ret = new ArrayList<>();
        for (String host: hostToRepo.keySet()) {
            List<BitbucketRepo> repos = hostToRepo.get(host);
            ret.add(CloudItemsFactory.toMessage("", repos, CloudItemType.BITBUCKET_REPO));
        }
        return ret;
    }

}
