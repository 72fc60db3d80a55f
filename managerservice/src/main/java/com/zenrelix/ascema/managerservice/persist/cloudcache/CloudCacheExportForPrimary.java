/*
 * Serializable bundle that carries the cloud caches' contents to the primary manager: aspect trees
 * per host, users and groups per host, and one flat list of item messages gathered from the
 * list-based caches.
 */
package com.zenrelix.ascema.managerservice.persist.cloudcache;

import com.zenrelix.ascema.endpointcommon.messages.CloudItemsMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.managerservice.rest.requests.o365.CloudUsersAndGroups;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudCacheExportForPrimary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Final and only grown through addOther, and getOther hands out this live list.
     */
    private final List<CloudItemsMessage> other = new ArrayList<>();
    /**
     * Null until setHostToAspect is called, unlike hostToUgs, which starts as an empty map.
     */
    private Map<String, AspectTree> hostToAspect;
    private Map<String, CloudUsersAndGroups> hostToUgs = new HashMap<>();

    public List<CloudItemsMessage> getOther() {
        return other;
    }

    public void addOther(List<CloudItemsMessage> other) {
        this.other.addAll(other);
    }

    public Map<String, AspectTree> getHostToAspect() {
        return hostToAspect;
    }

    public void setHostToAspect(Map<String, AspectTree> hostToAspect) {
        this.hostToAspect = hostToAspect;
    }

    public Map<String, CloudUsersAndGroups> getHostToUgs() {
        return hostToUgs;
    }

    public void setHostToUgs(Map<String, CloudUsersAndGroups> hostToUgs) {
        this.hostToUgs = hostToUgs;
    }


}
