package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An item of a cloud platform (space, project, repository, label, ...) held as a map of string
 * properties, which is the form it travels in between agent and manager.
 * <p>
 * Subclasses read and write their values under their own keys. The item is sent to the web UI with
 * its getters and can come back as it was sent, so the values the getters add are skipped when it
 * is read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseCloudItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CloudItemType type;
    private final Map<String, String> properties;

    protected BaseCloudItem(CloudItemType type) {
        this.type = type;
        // A fresh mutable map that the subclass constructors fill through put.
        this.properties = new HashMap<>();
    }

    /**
     * Copies the properties, so the map passed in can be reused.
     */
    protected BaseCloudItem(CloudItemType type, Map<String, String> properties) {
        this.type = type;
        // A null map throws NullPointerException here.
        this.properties = new HashMap<>(properties);
    }

    /**
     * The live map, not a copy. A change made through it changes this item's hash, so an item must
     * not be changed while it sits in a hash set.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    protected void put(String key, String value) {
        properties.put(key, value);
    }

    protected String get(String key) {
        return properties.get(key);
    }

    /**
     * Items are kept in sets: two items are equal when their type and all properties are.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, properties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass, not instanceof: items of different classes are never equal, even with the same
        // properties.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final BaseCloudItem other = (BaseCloudItem) obj;
        return type == other.type && Objects.equals(properties, other.properties);
    }
}
