package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of commits ("values"), latest first.
 */
public class CommitCollection {

    private final List<Commit> commits = new ArrayList<>();

    public CommitCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                commits.add(new Commit(arr.getJSONObject(i)));
            }
        }
    }

    public List<Commit> getCommits() {
        return commits;
    }
}
