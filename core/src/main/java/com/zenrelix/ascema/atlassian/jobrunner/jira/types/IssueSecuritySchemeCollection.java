package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The issue security schemes of a Jira site ("issueSecuritySchemes"); empty when made with no
 * answer, as when there is no connection.
 */
public class IssueSecuritySchemeCollection {

    private final List<IssueSecurityScheme> schemes = new ArrayList<>();

    public IssueSecuritySchemeCollection() {
    }

    public IssueSecuritySchemeCollection(JSONObject obj) {
        // A missing "issueSecuritySchemes" array gives the same empty list as the no-argument
        // constructor.
        JSONArray arr = obj.optJSONArray("issueSecuritySchemes");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                schemes.add(new IssueSecurityScheme(arr.getJSONObject(i)));
            }
        }
    }

    /**
     * The internal list itself is returned, so changes made by callers change this collection.
     */
    public List<IssueSecurityScheme> getSchemes() {
        return schemes;
    }
}
