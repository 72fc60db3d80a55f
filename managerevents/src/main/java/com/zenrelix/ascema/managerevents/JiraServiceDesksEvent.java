/*
 * Event value that pairs a host and a device id with a list of Jira service desks, set once in the
 * constructor and read back through getters.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraServiceDesk;

import java.util.List;

public class JiraServiceDesksEvent {
    
    private final String host;
    private final String deviceId;
    private final List<JiraServiceDesk> desks;
    
    /**
     * Stores each argument as passed, with no null or empty-list checks.
     */
    public JiraServiceDesksEvent(String host, String deviceId, List<JiraServiceDesk> desks) {
        this.deviceId = deviceId;
        this.desks = desks;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }    

    public List<JiraServiceDesk> getDesks() {
        return desks;
    }

    public String getHost() {
        return host;
    }
    
    
    
}
