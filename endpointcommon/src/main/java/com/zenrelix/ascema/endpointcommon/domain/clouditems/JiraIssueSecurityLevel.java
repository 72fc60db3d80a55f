/*
 * Describes one Jira issue security level as a cloud item whose id, name, description and hostname
 * are string entries under the keys below, read back by the getters; the map constructor takes
 * entries built elsewhere unchanged.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Jira issue security levels (of every security scheme) to the endpoint
public class JiraIssueSecurityLevel extends BaseCloudItem implements Serializable, Comparable<JiraIssueSecurityLevel> {
    private static final long serialVersionUID = 1L;

    /**
     * Keys into the property map, so a map given to the constructor must use these exact names.
     */
    final private static String ID = "id";
    final private static String NAME = "name";
    final private static String DESCRIPTION = "description";
    final private static String HOSTNAME = "hostname";

    public JiraIssueSecurityLevel() {
        super(CloudItemType.JIRA_SECURITY_LEVEL);
    }

    public JiraIssueSecurityLevel(Map<String, String> properties) {
        super(CloudItemType.JIRA_SECURITY_LEVEL, properties);
    }

    public JiraIssueSecurityLevel(String id, String name, String description, String hostname) {
        super(CloudItemType.JIRA_SECURITY_LEVEL);
        put(ID, id);
        put(NAME, name);
        put(DESCRIPTION, description);
        put(HOSTNAME, hostname);
    }

    public String getId() {
        return get(ID);
    }

    public String getName() {
        return get(NAME);
    }

    public String getDescription() {
        return get(DESCRIPTION);
    }

    public String getHostname() {
        return get(HOSTNAME);
    }

    @Override
    public int compareTo(JiraIssueSecurityLevel o) {
        // Orders by name alone: levels with the same name but different ids or hosts compare as 0.
        return getName().compareTo(o.getName());
    }
}
