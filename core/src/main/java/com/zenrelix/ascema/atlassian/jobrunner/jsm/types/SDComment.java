/*
 * Holds one comment of a service request, parsed from JSON: its id, body, public flag, author and
 * creation date. Missing strings become "", and a missing "public" flag reads as false. A missing
 * author is stored as null and returned as an empty Optional.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;

import java.util.Optional;

import org.json.JSONObject;

public class SDComment {
    private final String id;
    private final String body;
    private final boolean ispublic;
    private final JiraUser author;
    private final SDDates created;

    public SDComment(JSONObject obj) {
        id = obj.optString("id");
        body = obj.optString("body");
        ispublic = obj.optBoolean("public");

        // Unlike SDAttachment, a string "created" is not parsed here. optJSONObject returns null
        // for it, so the date falls back to Instant.MIN.
        final JSONObject createdDate = obj.optJSONObject("created");
        if (createdDate != null) {
            this.created = new SDDates(createdDate);
        } else {
            this.created = new SDDates();
        }

        final JSONObject reporterObj = obj.optJSONObject("author");
        if (reporterObj != null) {
            this.author = new JiraUser(reporterObj);
        } else {
            this.author = null;
        }
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * @return the ispublic
     */
    public boolean isIspublic() {
        return ispublic;
    }

    /**
     * @return the author
     */
    public Optional<JiraUser> getAuthor() {
        return Optional.ofNullable(author);
    }

    /**
     * @return the created
     */
    public SDDates getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return "SDComment{" + "id=" + id
                + ", body=" + body
                + ", ispublic=" + ispublic
                + ", author=" + author
                + ", created=" + created + '}';
    }

}
