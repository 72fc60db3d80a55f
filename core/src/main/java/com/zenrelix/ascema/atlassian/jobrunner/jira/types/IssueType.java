package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The type of a Jira issue (an "issuetype" object): bug, task, service request...
 */
public class IssueType implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String name;

    public IssueType(JSONObject obj) {
        // A missing "name" reads as "", so getName never returns null.
        name = obj.optString("name");
    }

    public String getName() {
        return name;
    }
}
