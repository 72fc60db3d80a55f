package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Jira projects to the endpoint
public class JiraProject extends BaseCloudItem implements Serializable, Comparable<JiraProject> {
    private static final long serialVersionUID = 1L;

    /**
     * These keys name entries in the property map, so they must match the keys of maps built
     * elsewhere or received in messages.
     */
    final private static String ID = "id";
    final private static String KEY = "key";
    final private static String NAME = "name";
    final private static String HOSTNAME = "hostname";

    /**
     * With no properties, every getter returns null.
     */
    public JiraProject() {
        super(CloudItemType.JIRA_PROJECT);
    }

    /**
     * The map is copied, and absent keys read back as null.
     */
    public JiraProject(Map<String, String> properties) {
        super(CloudItemType.JIRA_PROJECT, properties);
    }

    public JiraProject(String id, String key, String name, String hostname) {
        super(CloudItemType.JIRA_PROJECT);
        put(ID, id);
        put(KEY, key);
        put(NAME, name);
        put(HOSTNAME, hostname);
    }

    /**
     * Jira's project id, the same form as a service desk's project id.
     */
    public String getId() {
        return get(ID);
    }

    public String getKey() {
        return get(KEY);
    }

    public String getName() {
        return get(NAME);
    }

    public String getHostname() {
        return get(HOSTNAME);
    }

    /**
     * Hostname "h" with key "AB" and hostname "hA" with key "B" both give "hAB" and compare as 0.
     * A null part joins as "null".
     */
    @Override
    public int compareTo(JiraProject o) {
        // Orders by hostname, then key, by plain string concatenation, as for service desks.
        return (getHostname() + getKey()).compareTo(o.getHostname() + o.getKey());
    }
}
