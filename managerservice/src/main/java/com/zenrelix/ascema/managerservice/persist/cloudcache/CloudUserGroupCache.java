/*
 * Caches each host's cloud users and groups, which may arrive split over several events flagged
 * first and last. While a new set is being assembled, the previous complete set is parked in
 * replacing so readers keep seeing a whole set. Finished sets are written to a
 * CloudUserGroupStore, from which loadFromStoreIfEmpty refills a host missing from the cache.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.DeviceRegistration;
import com.zenrelix.ascema.managerevents.CloudUsersAndGroupsEvent;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class CloudUserGroupCache {

    private static final Logger LOG = Logger.getLogger(CloudUserGroupCache.class.getName());

    Map<String, CloudUsersAndGroups> hostToUgs = new HashMap<>();
    /**
     * Holds a host's last complete set while a multi-message update is in progress, and is cleared
     * when that update ends or the host is cleared.
     */
    Map<String, CloudUsersAndGroups> replacing = new HashMap<>();
    private final CloudUserGroupStore store = new CloudUserGroupStore();


    public synchronized void add(CloudUsersAndGroupsEvent ev){
    	LOG.log(Level.INFO,"add {0} users and {1} groups  for {2}",new Object[]{ev.getUsers().size(),ev.getGroups().size(),ev.getHost()});
        if(ev.getHost()!=null && !ev.getHost().isEmpty()){
        	//complete set in a single message
            if(ev.isFirstMessage() && ev.isLastMessage()){
            	// A message that is both first and last replaces the host's set outright, drops
            	// any parked set and persists the new one.
            	replacing.remove(ev.getHost());
            	hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(),ev.getGroups(),ev.getDeviceType()));
            	store.setForHost(ev.getHost(),hostToUgs.get(ev.getHost()));
            }else if(ev.isFirstMessage()) {
            	// The old set is parked only if it has users. An old set without users is
            	// discarded, so readers see the partial new set until the last message.
            	if (hostToUgs.containsKey(ev.getHost())) {
					CloudUsersAndGroups rep = hostToUgs.get(ev.getHost());
					if (!rep.getUsers().isEmpty()) {
						replacing.put(ev.getHost(), rep);
					}
					hostToUgs.remove(ev.getHost());
            	}
            	
				hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
			}else if(ev.isLastMessage()) {
				CloudUsersAndGroups ugs = hostToUgs.get(ev.getHost());
				if (ugs == null) {
					LOG.log(Level.WARNING, "got final message with users from {0} but no existing users??",
							ev.getHost());

					hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
				}else {
					// Appends to the set under construction. For example, a first message with 2
					// users, a middle one with 3 and a last one with 1 build one set holding all
					// of them.
					ugs.getGroups().addAll(ev.getGroups());
					ugs.getUsers().addAll(ev.getUsers());
				}
				// Only now, with the set complete, is the parked copy dropped and the set saved to
				// the store.
				replacing.remove(ev.getHost());
				store.setForHost(ev.getHost(),hostToUgs.get(ev.getHost()));
        	}else {
				CloudUsersAndGroups ugs = hostToUgs.get(ev.getHost());
				if (ugs == null) {
					LOG.log(Level.WARNING, "not first message with users from {0} but no existing users??",
							ev.getHost());

					// A middle message with no set under way starts one from its own contents
					// after the warning.
					hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
				}else {
					ugs.getGroups().addAll(ev.getGroups());
					ugs.getUsers().addAll(ev.getUsers());
				}
        	}
        }
    }

    public synchronized CloudUsersAndGroups getUsersAndGroupsForHost(String host){
    	//only want to send complete set for host users and groups
    	if(replacing.containsKey(host)) {
    		// The parked set wins, so a half-built set is not returned while an older complete one
    		// exists.
    		return replacing.get(host);
    	}else if(hostToUgs.containsKey(host)){
            return hostToUgs.get(host);
        }else {
        	LOG.log(Level.WARNING, "no users and groups for host {0}",
					host);
            // A missing host gets an empty, unstored set typed as ATLASSIAN.
            return new CloudUsersAndGroups(Collections.emptySet(), Collections.emptySet(), DeviceType.ATLASSIAN);
        }
    }

    public synchronized void  clearForHost(String host){
        hostToUgs.remove(host);
        replacing.remove(host);
    }
	/**
	 * Synchronized, like the other methods. It only fills the cache from the store when
	 * there is neither a pending nor a current set for the host.
	 */
	public synchronized void loadFromStoreIfEmpty(DeviceRegistration agent) {
		Optional<CloudCredentials> opt = agent.getExpandedCredentials();
		// Agents without expanded credentials supply no host, so nothing is loaded for them.
		if (opt.isPresent()) {
			String host = opt.get().getHost(); 
			if(replacing.containsKey(host)) {
				return;
			}else if (hostToUgs.containsKey(host)) {
	        	return;
	        }
			Optional<CloudUsersAndGroups> ugs = store.getForHost(host);
			if (ugs.isPresent()) {
				hostToUgs.put(host, ugs.get());
			}
		}
	}

    public synchronized Map<String, CloudUsersAndGroups> requestAllObjectsForPrimaryManager(){
        return new HashMap<>(hostToUgs);
    }

    public synchronized void addAll(Map<String, CloudUsersAndGroups> in){
        for (String host: in.keySet()) {
            hostToUgs.put(host, in.get(host));
        }
    }

}
