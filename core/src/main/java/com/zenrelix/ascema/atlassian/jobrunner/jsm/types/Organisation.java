/*
 * Keeps only the name of an organisation object taken from the JSON answer; a missing name reads
 * as "".
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A customer organisation of Jira Service Management.
 */
public class Organisation implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String name;

    public Organisation(JSONObject obj) {
        name = obj.optString("name");
    }

    public String getName() {
        return name;
    }
}
