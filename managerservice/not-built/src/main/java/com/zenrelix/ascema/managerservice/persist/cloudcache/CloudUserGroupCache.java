/*
 * Assembles each host's cloud users and groups from events that may be split over several
 * messages, keeps the result in memory and saves completed sets through a CloudUserGroupStore on
 * disk. A first message starts a new set, middle messages append to it, and a last message appends
 * and then saves. While a multi-part update is under way, the previous complete set waits in
 * replacing, so readers see it instead of the half-built one. loadFromStoreIfEmpty refills memory
 * from disk for a host with nothing cached.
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

/**
 * Cache of user ang group names/ids for endpoints
 */
@Service
public class CloudUserGroupCache {

    private final static Logger LOG = Logger.getLogger(CloudUserGroupCache.class.getName());

    /**
     * Holds either the latest complete set or, during a multi-part update, the partial set being
     * built for each host.
     */
    Map<String, CloudUsersAndGroups> hostToUgs = new HashMap();
    /**
     * Holds the previous complete set per host, only between a first and a last message.
     * getUsersAndGroupsForHost prefers it.
     */
    Map<String, CloudUsersAndGroups> replacing = new HashMap();

    private final CloudUserGroupStore store = new CloudUserGroupStore();

    public CloudUserGroupCache() {

    }

    public synchronized void add(CloudUsersAndGroupsEvent ev) {
        LOG.log(Level.INFO, "add {0} users and {1} groups  for {2}", new Object[]{ev.getUsers().size(), ev.getGroups().size(), ev.getHost()});
        if (ev.getHost() != null && !ev.getHost().isEmpty()) {
            // A single-message update is complete at once. It ends any pending replacement and is
            // saved straight to the store.
            if (ev.isFirstMessage() && ev.isLastMessage()) {
                replacing.remove(ev.getHost());
                hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
                this.store.setForHost(ev.getHost(), hostToUgs.get(ev.getHost()));
            } else if (ev.isFirstMessage()) {
                if (hostToUgs.containsKey(ev.getHost())) {
                    CloudUsersAndGroups rep = hostToUgs.get(ev.getHost());
                    // A previous set with no users is not kept aside, so during the update readers
                    // see the partial new set instead.
                    if (!rep.getUsers().isEmpty()) {
                        replacing.put(ev.getHost(), rep);
                    }
                    hostToUgs.remove(ev.getHost());
                }
                hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
            } else if (ev.isLastMessage()) {
                CloudUsersAndGroups ugs = hostToUgs.get(ev.getHost());
                if (ugs == null) {
                    LOG.log(Level.WARNING, "got final message with users from {0} but no existing users??", ev.getHost());
                    hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
                } else {
                    // Appends into the set already in the map, so the in-memory object grows with
                    // each message.
                    ugs.getGroups().addAll(ev.getGroups());
                    ugs.getUsers().addAll(ev.getUsers());
                }
                // Once the last part arrives the new set is complete, so the older one is dropped
                // and the full set is persisted.
                this.replacing.remove(ev.getHost());
                this.store.setForHost(ev.getHost(), hostToUgs.get(ev.getHost()));
            } else {
                CloudUsersAndGroups ugs = hostToUgs.get(ev.getHost());
                if (ugs == null) {
                    LOG.log(Level.WARNING, "not first message with users from {0} but no existing users??", ev.getHost());
                    hostToUgs.put(ev.getHost(), new CloudUsersAndGroups(ev.getUsers(), ev.getGroups(), ev.getDeviceType()));
                } else {
                    ugs.getGroups().addAll(ev.getGroups());
                    ugs.getUsers().addAll(ev.getUsers());
                }
            }
        }
    }

    public synchronized CloudUsersAndGroups getUsersAndGroupsForHost(String host) {
        if (replacing.containsKey(host)) {
            return replacing.get(host);
        }
        if (hostToUgs.containsKey(host)) {
            return hostToUgs.get(host);
        }
        LOG.log(Level.WARNING, "no users and groups for host {0}", host);
        // An unknown host gets an empty set tagged ATLASSIAN rather than null, and that set is not
        // stored.
        return new CloudUsersAndGroups(Collections.emptySet(), Collections.emptySet(), DeviceType.ATLASSIAN);
    }

    public synchronized void clearForHost(String host) {
        hostToUgs.remove(host);
        replacing.remove(host);
    }

    /**
     * This method is synchronized, like the others. It returns early if the host already has
     * data in memory or waiting in replacing, so a file read never overwrites newer data.
     */
    public synchronized void loadFromStoreIfEmpty(DeviceRegistration agent) {
        Optional<CloudCredentials> opt = agent.getExpandedCredentials();
        if (opt.isPresent()) {
            String host = opt.get().getHost();
            if (this.replacing.containsKey(host) || this.hostToUgs.containsKey(host)) {
                return;
            }
            Optional<CloudUsersAndGroups> ugs = this.store.getForHost(host);
            if (ugs.isPresent()) {
                this.hostToUgs.put(host, ugs.get());
            }
        }
    }
}
