/*
 * Holds one queue parsed from JSON: its self link from "_links", id, name, JQL text and the names
 * of its fields. Missing strings become "", and a missing "fields" array gives an empty list.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDQueue implements Serializable {
    private static final long serialVersionUID = 42L;

    private final String self;
    private final String id;
    private final String name;
    private final String jql;
    /**
     * Field names in the JSON array's order. The getter returns this list itself, so changes
     * through it alter the queue.
     */
    private final List<String> fields;

    public SDQueue(JSONObject obj) {
        final JSONObject links = obj.optJSONObject("_links");
        if (links != null) {
            self = links.optString("self");
        } else {
            // Without "_links" the self link is "".
            self = "";
        }

        id = obj.optString("id");
        name = obj.optString("name");
        jql = obj.optString("jql");

        fields = new ArrayList<>();

        JSONArray arr = obj.optJSONArray("fields");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // getString throws JSONException for a non-string element, so one such entry makes
                // the whole constructor fail.
                fields.add(arr.getString(i));
            }
        }
    }

    /**
     * @return the self
     */
    public String getSelf() {
        return self;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the jql
     */
    public String getJql() {
        return jql;
    }

    /**
     * @return the fields
     */
    public List<String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "Queue{" + "self=" + self
                + ", id=" + id
                + ", name=" + name
                + ", jql=" + jql
                + ", fields=" + fields + '}';
    }
}
