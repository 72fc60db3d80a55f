/*
 * Turns a JQL search answer into Issue objects, in the order of its "issues" array; an answer
 * without that array gives an empty list.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The issues of a JQL search's answer ("issues").
 */
public class IssueCollection {

    private final List<Issue> issues = new ArrayList<>();

    public IssueCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("issues");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                issues.add(new Issue(arr.getJSONObject(i)));
            }
        }
    }

    public List<Issue> getIssues() {
        // Returns the list itself, so a caller's changes show in this collection.
        return issues;
    }
}
