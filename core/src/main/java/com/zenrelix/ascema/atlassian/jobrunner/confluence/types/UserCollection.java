package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of users ("results"); there is a next page when the answer links one
 * ("_links.next").
 */
public class UserCollection {

    private final List<User> users = new ArrayList<>();
    private final String next;

    public UserCollection(JSONObject obj) {
        // A missing "results" gives an empty page. A missing "_links" or "next" marks the last
        // page.
        JSONArray arr = obj.optJSONArray("results");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                users.add(new User(arr.getJSONObject(i)));
            }
        }
        JSONObject links = obj.optJSONObject("_links");
        next = links == null ? "" : links.optString("next");
    }

    public List<User> getUsers() {
        return users;
    }

    public boolean hasNext() {
        return !next.isEmpty();
    }

    /**
     * The link to the next page, relative to the API's base; empty after the last.
     */
    public String getNext() {
        return next;
    }
}
