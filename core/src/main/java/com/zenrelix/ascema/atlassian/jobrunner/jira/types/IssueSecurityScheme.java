/*
 * Reads a scheme's "levels" array into IssueSecurityLevel objects, in the array's order; a scheme
 * without that array has no levels.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An issue security scheme with its levels ("levels").
 */
public class IssueSecurityScheme {

    private final List<IssueSecurityLevel> levels = new ArrayList<>();

    public IssueSecurityScheme(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("levels");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                levels.add(new IssueSecurityLevel(arr.getJSONObject(i)));
            }
        }
    }

    public List<IssueSecurityLevel> getLevels() {
        // Returns the list itself, not a copy, so a caller's changes show here.
        return levels;
    }
}
