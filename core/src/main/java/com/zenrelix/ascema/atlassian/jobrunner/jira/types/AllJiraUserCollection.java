package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllJiraUserCollection {

    private static final long serialVersionUID = 42L;
    private List<JiraUser> users;

    public AllJiraUserCollection() {
        users = new ArrayList<>();
    }

    /**
     * Builds the collection from a JSON array of basic user objects, each
     * holding fields such as accountId, accountType, active and displayName.
     * Users whose accountType is "app" are skipped.
     *
     * @param arrayFromJson the user array from the json with only basic
     * info in it
     */
    public AllJiraUserCollection(JSONArray arrayFromJson) {
        users = new ArrayList<>();
        // A null array yields an empty collection rather than failing.
        if (arrayFromJson != null) {
            for (int i = 0; i < arrayFromJson.length(); i++) {
                JSONObject val = arrayFromJson.getJSONObject(i);
                JiraUser usr = new JiraUser(val);
                // A user with a null account type would throw here; every other type, including
                // empty, is kept.
                if (!usr.getAccountType().equals("app")) {
                    users.add(usr);
                }
            }
        }
    }

    public int getSize() {
        return users.size();
    }

    public List<JiraUser> getUsers() {
        // The live list is returned, so callers that add or remove users change this collection.
        return users;
    }

}
