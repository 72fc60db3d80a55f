package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A piece of Confluence content (a page, blog post, comment or attachment), known by its id.
 */
public class BaseContent implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String id;

    public BaseContent(JSONObject obj) {
        // A missing "id" gives "", never null. Built from a space's answer, this holds the space's
        // id.
        id = obj.optString("id");
    }

    public String getId() {
        return id;
    }
}
