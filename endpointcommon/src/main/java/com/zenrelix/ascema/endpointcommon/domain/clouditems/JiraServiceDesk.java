/*
 * Jira service desk item whose key, name and hostname are held as entries in the base item's
 * property map, and which sorts by hostname followed by key.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Jira service desks to the endpoint
public class JiraServiceDesk extends BaseCloudItem implements Serializable, Comparable<JiraServiceDesk> {
    private static final long serialVersionUID = 1L;

    final private static String KEY = "key";
    final private static String NAME = "name";    

    public JiraServiceDesk() {
        super(CloudItemType.JIRA_SERVICE_DESK);
    }
    
    public JiraServiceDesk(Map<String, String> properties) {
        super(CloudItemType.JIRA_SERVICE_DESK, properties);
    }
    
    public JiraServiceDesk(String key, String name, String hostname) {
        super(CloudItemType.JIRA_SERVICE_DESK);
        put(JiraServiceDesk.KEY, key);
        put(JiraServiceDesk.NAME, name);
        // The hostname entry uses a literal key rather than a constant, so getHostname must read
        // exactly the same string.
        put("hostname", hostname);    
    }
    
    public String getKey() {
        return get(KEY);
    }
    
    public String getName() {
        return get(NAME);
    }
    
    public String getHostname() {
        return get("hostname");
    }  
    
    @Override
    public int compareTo(JiraServiceDesk o) {
        // Compares the concatenated strings, for example host "hostA" with key "HR" compares as
        // "hostAHR" and sorts ahead of "hostBAA".
        return (getHostname() + getKey()).compareTo(o.getHostname() + o.getKey());
    } 
}
