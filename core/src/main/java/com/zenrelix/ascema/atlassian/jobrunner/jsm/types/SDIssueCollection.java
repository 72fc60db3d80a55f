/*
 * Parses one page of issues. The base class stores the paging fields, then every object in
 * "values" becomes an SDIssue, in array order. A missing array means no issues. create yields
 * another SDIssueCollection for further pages.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDIssueCollection extends SdBaseCollection<SDIssueCollection> {
    private static final long serialVersionUID = 42L;

    private final List<SDIssue> issues;

    public SDIssueCollection(JSONObject obj, String url) {
        super(obj, url);
        issues = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                issues.add(new SDIssue(val));
            }
        }
    }

    /**
     * Returns the parsed issue count rather than the base class's JSON "size".
     */
    @Override
    public int getSize() {
        return this.issues.size();
    }

    @Override
    public SDIssueCollection create(JSONObject obj, String url) {
        return new SDIssueCollection(obj, url);
    }

    public List<SDIssue> getIssues() {
        return this.issues;
    }

}
