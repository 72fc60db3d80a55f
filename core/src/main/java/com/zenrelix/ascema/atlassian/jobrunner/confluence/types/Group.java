/*
 * Holds a Confluence group read from a REST JSON object; only its name is kept, and a missing name
 * reads as "".
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Confluence group, known by its name.
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String name;

    public Group(JSONObject obj) {
        name = obj.optString("name");
    }

    public String getName() {
        return name;
    }
}
