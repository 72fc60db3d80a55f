/*
 * Delivers the list of AtlassianSpace items for a device on a host. The list reference is kept as
 * passed in, so later changes the sender makes to it show through getSpaces.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;

import java.util.List;

public class AtlassianSpacesEvent {
    private final String deviceId;
    private final List<AtlassianSpace> spaces;
    private final String host;

    public AtlassianSpacesEvent(String host, String deviceId, List<AtlassianSpace> spaces) {
        this.deviceId = deviceId;
        this.spaces = spaces;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<AtlassianSpace> getSpaces() {
        return spaces;
    }

    public String getHost() {
        return host;
    }


}
