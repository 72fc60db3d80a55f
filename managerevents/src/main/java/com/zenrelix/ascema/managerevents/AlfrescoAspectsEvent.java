/*
 * Pairs an AspectTree with the host and device id it came from. The fields are final and are
 * returned as given.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;

public class AlfrescoAspectsEvent {
    private final String deviceId;
    private final String host;
    private final AspectTree aspects;

    /**
     * Host comes before device id, and both are strings, so swapping them still compiles.
     */
    public AlfrescoAspectsEvent(String host, String deviceId, AspectTree asp) {
        this.deviceId = deviceId;
        this.aspects = asp;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public AspectTree getAspects() {
        return aspects;
    }

    public String getHost() {
        return host;
    }

}
