package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of repositories ("values").
 */
public class RepositoryCollection {

    private final List<BitbucketRepository> repositories = new ArrayList<>();

    public RepositoryCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                repositories.add(new BitbucketRepository(arr.getJSONObject(i)));
            }
        }
    }

    public List<BitbucketRepository> getRepositories() {
        return repositories;
    }
}
