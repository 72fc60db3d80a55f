package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;

import org.json.JSONObject;

/**
 * A level of an issue security scheme (id, name, description).
 */
public class IssueSecurityLevel {

    private final String id;
    private final String name;
    private final String description;

    public IssueSecurityLevel(JSONObject obj) {
        // A level is built even from an empty object; each absent field reads as "".
        id = obj.optString("id");
        name = obj.optString("name");
        description = obj.optString("description");
    }

    /**
     * The level as the manager knows it, for the given Jira host.
     */
    public JiraIssueSecurityLevel toEndpointCommonFormat(String hostname) {
        // The hostname does not come from the JSON; the caller supplies it.
        return new JiraIssueSecurityLevel(id, name, description, hostname);
    }
}
