/*
 * Holds four text fields of a Confluence space, read once from a REST JSON object; they are fixed
 * after construction and the class is serializable.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Confluence space: id, key, name and type ("global", "personal"...).
 */
public class Space implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String id;
    private final String key;
    private final String name;
    private final String type;

    /**
     * Each field missing from the object reads as "" through optString, so none of the getters
     * returns null.
     */
    public Space(JSONObject obj) {
        id = obj.optString("id");
        key = obj.optString("key");
        name = obj.optString("name");
        type = obj.optString("type");
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
