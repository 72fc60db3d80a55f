/*
 * Turns the "values" array of a JSON object into Branch objects, such as the object
 * getRepoBranches builds from all pages.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The branches of a repository ("values").
 */
public class BranchCollection {

    private final List<Branch> branches = new ArrayList<>();

    public BranchCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("values");
        // A missing "values" leaves the list empty.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                branches.add(new Branch(arr.getJSONObject(i)));
            }
        }
    }

    /**
     * Returns the internal list itself.
     */
    public List<Branch> getBranches() {
        return branches;
    }
}
