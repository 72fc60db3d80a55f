package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of repositories ("values"). Cloud links the next page ("next"); on-prem says where it
 * starts ("isLastPage", "nextPageStart").
 */
public class RepositoryCollection {

    private final List<BitbucketRepository> repositories = new ArrayList<>();
    private final String next;
    private final boolean lastPage;
    private final int nextPageStart;

    public RepositoryCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                repositories.add(new BitbucketRepository(arr.getJSONObject(i)));
            }
        }
        next = obj.optString("next");
        // Cloud has no "isLastPage", so an empty "next" marks the last page. When on-prem gives
        // the flag, it takes precedence.
        lastPage = obj.optBoolean("isLastPage", next.isEmpty());
        // A missing value reads as 0. It only matters when the page is not the last one.
        nextPageStart = obj.optInt("nextPageStart");
    }

    /**
     * The url of the next page (cloud); empty when there is none.
     */
    public String getNext() {
        return next;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /**
     * Where the next page starts (on-prem).
     */
    public int getNextPageStart() {
        return nextPageStart;
    }

    public List<BitbucketRepository> getRepositories() {
        return repositories;
    }
}
