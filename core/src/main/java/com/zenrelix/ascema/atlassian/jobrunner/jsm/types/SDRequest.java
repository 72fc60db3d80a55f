/*
 * Holds one service request parsed from JSON, along with any comments and field values embedded in
 * it. Plain identifiers become "" when missing. The creation date goes through SDDates and falls
 * back to Instant.MIN. The reporter and the comment collection are null when absent and are
 * returned as Optionals. Field values are always present as an SDFieldCollection.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDRequest implements Serializable {
    private static final long serialVersionUID = 42L;

    private final String self;
    private final String webLink;

    /**
     * JSMConfirmInfo takes this as the issue part of every identity it builds from a request.
     */
    private final String issueId;
    private final String issueKey;
    private final String summary;
    private final String requestTypeId;
    private final String serviceDeskId; 
    private final SDDates created;

    private final JiraUser reporter;
    private final SDFieldCollection fields;
    private final SDCommentCollection comments;

    public SDRequest(JSONObject obj) {
        issueId = obj.optString("issueId");
        issueKey = obj.optString("issueKey");
        summary = obj.optString("summary");
        requestTypeId = obj.optString("requestTypeId");
        serviceDeskId = obj.optString("serviceDeskId");

        // createdDate may be an object with epochMillis and iso8601, or a formatted string. A
        // string that does not match SDDates' pattern throws DateTimeParseException out of this
        // constructor.
        final JSONObject createdDate = obj.optJSONObject("createdDate");
        if (createdDate != null) {
            this.created = new SDDates(createdDate);
        } else {
            final String createdStr = obj.optString("createdDate");
            if (createdStr != null && !createdStr.isEmpty()) {
                this.created = new SDDates(createdStr);
            } else {
                this.created = new SDDates();
            }
        }

        final JSONObject reporterObj = obj.optJSONObject("reporter");
        if (reporterObj != null) {
            this.reporter = new JiraUser(reporterObj);
        } else {
            this.reporter = null;
        }

        // self and webLink are read before comments because self becomes the comment collection's
        // URL. Without "_links" both are "".
        final JSONObject links = obj.optJSONObject("_links");
        if (links != null) {
            this.self = links.optString("self");
            this.webLink = links.optString("web");
        } else {
            this.self = this.webLink = "";
        }

        // The embedded object goes through the paging constructor, so its start, limit, size and
        // isLastPage fields are read just as for a fetched page.
        final JSONObject commentObj = obj.optJSONObject("comments");
        if (commentObj != null) {
            this.comments = new SDCommentCollection(commentObj, this.self);
        } else {
            this.comments = null;
        }

        // Never null: a missing array gives an empty SDFieldCollection, so callers of getFields
        // need no null check.
        final JSONArray arr = obj.optJSONArray("requestFieldValues");
        if (arr != null) {
            this.fields = new SDFieldCollection(arr);
        } else {
            this.fields = new SDFieldCollection();
        }
    }

    /**
     * @return the self
     */
    public String getSelf() {
        return self;
    }

    /**
     * @return the webLink
     */
    public String getWebLink() {
        return webLink;
    }

    /**
     * @return the id
     */
    public String getIssueId() {
        return issueId;
    }

    /**
     * @return the key
     */
    public String getIssueKey() {
        return issueKey;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return the requestTypeId
     */
    public String getRequestTypeId() {
        return requestTypeId;
    }

    /**
     * @return the serviceDeskId
     */
    public String getServiceDeskId() {
        return serviceDeskId;
    }


    /**
     * @return the created
     */
    public SDDates getCreated() {
        return created;
    }

    /**
     * @return the reporter
     */
    public Optional<JiraUser> getReporter() {
        return Optional.ofNullable(reporter);
    }

    /**
     * @return the comments
     */
    public Optional<SDCommentCollection> getComments() {
        return Optional.ofNullable(comments);
    }

    /**
     * @return the fields
     */
    public SDFieldCollection getFields() {
        return fields;
    }

    /**
     * fields and comments print as default Object text, because neither class overrides toString.
     */
    @Override
    public String toString() {
        return "SDRequest{" + "self=" + self
                + ", webLink=" + webLink
                + ", issueId=" + issueId
                + ", issueKey=" + issueKey
                + ", summary=" + summary
                + ", requestTypeId=" + requestTypeId
                + ", serviceDeskId=" + serviceDeskId
                + ", created=" + created
                + ", reporter=" + reporter
                + ", fields=" + fields
                + ", comments=" + comments + '}';
    }

}
