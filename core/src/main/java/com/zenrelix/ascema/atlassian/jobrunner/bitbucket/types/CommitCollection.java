package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of commits ("values"), latest first. Cloud links the next page ("next"); on-prem says
 * where it starts ("isLastPage", "nextPageStart") of the url asked.
 */
public class CommitCollection {

    private final List<Commit> commits = new ArrayList<>();
    private final String next;

    /**
     * @param url the url the page was asked for, which on-prem's next page is asked from
     */
    public CommitCollection(JSONObject obj, String url) {
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                commits.add(new Commit(arr.getJSONObject(i)));
            }
        }
        // Only on-prem pages have "isLastPage". If the flag cannot be read, the page counts as the
        // last one, and next is "".
        if (obj.has("isLastPage")) {
            next = obj.optBoolean("isLastPage", true) ? ""
                    : url.replaceAll("&start=\\d+", "") + "&start=" + obj.optInt("nextPageStart");
        } else {
            // For cloud, a missing "next" gives "" and ends the paging.
            next = obj.optString("next");
        }
    }

    /**
     * The url of the next page; "" after the last.
     */
    public String getNext() {
        return next;
    }

    public List<Commit> getCommits() {
        return commits;
    }
}
