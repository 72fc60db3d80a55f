package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Confluence spaces to the endpoint
public class AtlassianSpace extends BaseCloudItem implements Serializable, Comparable<AtlassianSpace> {
    private static final long serialVersionUID = 1L;

    /**
     * These keys name entries in the property map, so they must match the keys of maps built
     * elsewhere or received in messages.
     */
    final private static String ID = "id";
    final private static String KEY = "key";
    final private static String NAME = "name";
    final private static String SPACE_TYPE = "type";
    final private static String HOSTNAME = "hostname";

    public AtlassianSpace() {
        super(CloudItemType.CONFLUENCE_SPACE);
    }

    /**
     * Copies the map. Keys other than those above are kept, and any missing key reads back as
     * null.
     */
    public AtlassianSpace(Map<String, String> properties) {
        super(CloudItemType.CONFLUENCE_SPACE, properties);
    }

    /**
     * @param spaceType Confluence's space type, such as global or personal
     */
    public AtlassianSpace(String id, String key, String name, String spaceType, String hostname) {
        super(CloudItemType.CONFLUENCE_SPACE);
        put(ID, id);
        put(KEY, key);
        put(NAME, name);
        // The space type goes under the key "type", not "spaceType".
        put(SPACE_TYPE, spaceType);
        put(HOSTNAME, hostname);
    }

    public String getId() {
        return get(ID);
    }

    public String getKey() {
        return get(KEY);
    }

    public String getName() {
        return get(NAME);
    }

    public String getSpaceType() {
        return get(SPACE_TYPE);
    }

    public String getHostname() {
        return get(HOSTNAME);
    }

    /**
     * There is no separator between the parts: hostname "a" with key "bc" and hostname "ab" with
     * key "c" both give "abc". A null part joins as "null".
     */
    @Override
    public int compareTo(AtlassianSpace o) {
        // Orders by hostname, then key, by plain string concatenation, as for service desks.
        return (getHostname() + getKey()).compareTo(o.getHostname() + o.getKey());
    }
}
