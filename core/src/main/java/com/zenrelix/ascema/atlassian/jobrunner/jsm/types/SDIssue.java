/*
 * Holds one issue read from JSON: id and key come from the top level, and the other details sit
 * under "fields". Summary, created and due date are kept as raw strings. The issue type and
 * reporter are parsed only when present and are returned as Optionals. When "fields" is missing,
 * its three strings are "" and both objects are null.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueType;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class SDIssue implements Serializable {
    private static final long serialVersionUID = 42L;

    private final String id;
    private final String key;
    private final String summary;
    private final IssueType issueType;
    private final JiraUser reporter;
    /**
     * Kept as unparsed text, unlike SDRequest, which turns its date into SDDates.
     */
    private final String created;
    private final String dueDate;

    public SDIssue(JSONObject obj) {
        final JSONObject fields = obj.optJSONObject("fields");
        if (fields != null) {
            summary = fields.optString("summary");
            created = fields.optString("created");
            // Read from the lowercase key "duedate". optString gives "" when the issue has no due
            // date.
            dueDate = fields.optString("duedate");

            final JSONObject typeObj = fields.optJSONObject("issuetype");
            if (typeObj != null) {
                this.issueType = new IssueType(typeObj);
            } else {
                this.issueType = null;
            }

            final JSONObject reporterObj = fields.optJSONObject("reporter");
            if (reporterObj != null) {
                this.reporter = new JiraUser(reporterObj);
            } else {
                this.reporter = null;
            }

        } else {
            // Chained assignment gives all three final strings the same "" when there is no
            // "fields" object.
            summary = created = dueDate = "";
            this.issueType = null;
            this.reporter = null;
        }

        // id and key are read from the top level whether or not "fields" was present.
        id = obj.optString("id");
        key = obj.optString("key");

    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return the issueType
     */
    public Optional<IssueType> getIssueType() {
        return Optional.ofNullable(issueType);
    }

    /**
     * @return the reporter
     */
    public Optional<JiraUser> getReporter() {
        return Optional.ofNullable(reporter);
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @return the dueDate
     */
    public String getDueDate() {
        return dueDate;
    }

    @Override
    public String toString() {
        return "SDIssue{" + "id=" + id
                + ", key=" + key
                + ", summary=" + summary
                + ", issueType=" + issueType
                + ", reporter=" + reporter
                + ", created=" + created
                + ", dueDate=" + dueDate + '}';
    }
}
