/*
 * Parses one page of a request's participants from its "values" array into JiraUser objects,
 * handing the same answer and url to SdBaseCollection. create builds another object of this same
 * type from an answer and its url.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a request's participants. getSize counts the parsed entries, not the server's
 * "size" field.
 */
public class SDParticipantCollection extends SdBaseCollection<SDParticipantCollection> {
    private static final long serialVersionUID = 42L;

    private final List<JiraUser> users;

    public SDParticipantCollection(JSONObject obj, String url) {
        super(obj, url);
        users = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                users.add(new JiraUser(arr.getJSONObject(i)));
            }
        }
    }

    @Override
    public int getSize() {
        // Counted from the parsed users, so a page without a "values" array has size 0, whatever
        // the server's "size" field says.
        return this.users.size();
    }

    @Override
    public SDParticipantCollection create(JSONObject obj, String url) {
        return new SDParticipantCollection(obj, url);
    }

    public List<JiraUser> getUsers() {
        return users;
    }
}
