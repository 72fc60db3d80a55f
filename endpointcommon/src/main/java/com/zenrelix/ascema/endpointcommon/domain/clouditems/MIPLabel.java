/*
 * Carries a Microsoft Information Protection sensitivity label as a cloud item, keeping every
 * field as a string entry. The nine-argument constructor turns each Boolean flag into text and the
 * boolean getters parse it back, while the map constructor takes entries as they are.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Microsoft Information Protection (sensitivity) labels to the manager
public class MIPLabel extends BaseCloudItem implements Serializable, Comparable<MIPLabel> {
    private static final long serialVersionUID = 1L;

    /**
     * These keys name entries in the property map, so they must match the keys of maps built
     * elsewhere or received in messages. The flags are held as "true" or "false".
     */
    final private static String HOSTNAME = "hostname";
    final private static String ID = "id";
    final private static String NAME = "name";
    final private static String DESCRIPTION = "description";
    final private static String COLOR = "color";
    final private static String TOOLTIP = "tooltip";
    final private static String IS_ACTIVE = "isActive";
    final private static String IS_APPLIABLE = "isAppliable";
    final private static String HAS_PROTECTION = "hasProtection";

    public MIPLabel() {
        super(CloudItemType.MIP_LABEL);
    }

    public MIPLabel(Map<String, String> properties) {
        super(CloudItemType.MIP_LABEL, properties);
    }

    public MIPLabel(String hostname, String id, String name, String description, String color, String tooltip,
            Boolean isActive, Boolean isAppliable, Boolean hasProtection) {
        super(CloudItemType.MIP_LABEL);
        put(HOSTNAME, hostname);
        put(ID, id);
        put(NAME, name);
        put(DESCRIPTION, description);
        put(COLOR, color);
        put(TOOLTIP, tooltip);
        // String.valueOf on a null Boolean stores the text "null", which the getter later reads as
        // false, the same as an absent entry.
        put(IS_ACTIVE, String.valueOf(isActive));
        put(IS_APPLIABLE, String.valueOf(isAppliable));
        put(HAS_PROTECTION, String.valueOf(hasProtection));
    }

    public String getHostname() {
        return get(HOSTNAME);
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

    public String getColor() {
        return get(COLOR);
    }

    public String getTooltip() {
        return get(TOOLTIP);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; anything else, null
     * included, gives false.
     */
    public boolean isActive() {
        return Boolean.parseBoolean(get(IS_ACTIVE));
    }

    public boolean isAppliable() {
        return Boolean.parseBoolean(get(IS_APPLIABLE));
    }

    /**
     * The same parsing as isActive, so a map entry of "yes" or "1" also reads as false.
     */
    public boolean isHasProtection() {
        return Boolean.parseBoolean(get(HAS_PROTECTION));
    }

    @Override
    public int compareTo(MIPLabel o) {
        // Sorts by display name only; id, hostname and flags play no part, so labels sharing a
        // name compare as 0.
        return getName().compareTo(o.getName());
    }
}
