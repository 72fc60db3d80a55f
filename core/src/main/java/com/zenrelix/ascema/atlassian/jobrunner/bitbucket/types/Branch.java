package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import org.json.JSONObject;

/**
 * A branch of a repository. Cloud names it in "name", on-prem in "displayId".
 */
public class Branch {

    private final String name;

    public Branch(JSONObject obj) {
        // "name" wins over "displayId". With neither present, the name is "".
        name = obj.optString("name", obj.optString("displayId"));
    }

    public String getName() {
        return name;
    }
}
