/*
 * Holds one attachment parsed from JSON, as read in attachment pages and in the "attachment" field
 * of a request. Missing strings become "", and a missing author is kept as null and returned as an
 * empty Optional. The creation date may arrive as an object, as a formatted string or not at all.
 * Both URL fields are always filled from the same source.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;

import java.util.Optional;

import org.json.JSONObject;

public class SDAttachment {
    private final String id;
    private final String filename;
    private final JiraUser author;
    private final SDDates created;
    private final int size;
    private final String mimeType;
    private final String webUrl;
    private final String contentUrl;

    public SDAttachment(JSONObject obj) {
        id = obj.optString("id");
        filename = obj.optString("filename");
        JSONObject authObj = obj.optJSONObject("author");
        if (authObj != null) {
            this.author = new JiraUser(authObj);
        } else {
            this.author = null;
        }
        // A "created" object goes to SDDates, which prefers epochMillis over iso8601.
        JSONObject createObj = obj.optJSONObject("created");
        if (createObj != null) {
            this.created = new SDDates(createObj);
        } else {
            // A non-object "created" is read as text and parsed with SDDates' pattern. Text that
            // does not match makes this constructor throw. A missing value gives the default of
            // Instant.MIN.
            String createStr = obj.optString("created");
            if (createStr != null && !createStr.isEmpty()) {
                this.created = new SDDates(createStr);
            } else {
                this.created = new SDDates();
            }
        }

        // optInt gives 0 when "size" is missing or not a number.
        this.size = obj.optInt("size");
        this.mimeType = obj.optString("mimeType");

        // With "_links", webUrl and contentUrl both come from its "content" entry. Without it, both
        // take the flat "content" value, and optString gives "" when that key is missing.
        JSONObject linksobj = obj.optJSONObject("_links");
        if (linksobj != null) {
            this.webUrl = linksobj.optString("content");
            this.contentUrl = linksobj.optString("content");
        } else {
            String content = obj.optString("content");
            // optString returns "" rather than null for a missing key, so in that case both URLs
            // are "".
            if (content != null) {
                this.webUrl = this.contentUrl = content;
            } else {
                this.webUrl = this.contentUrl = "";
            }
        }
    }

    public String getId() {
        return this.id;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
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

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the webUrl
     */
    public String getWebUrl() {
        return webUrl;
    }

    /**
     * @return the contentUrl
     */
    public String getContentUrl() {
        return contentUrl;
    }

    /**
     * The id is not part of this text.
     */
    @Override
    public String toString() {
        return "SDAttachment{" + "filename=" + filename
                + ", author=" + author
                + ", created=" + created
                + ", size=" + size
                + ", mimeType=" + mimeType
                + ", webUrl=" + webUrl
                + ", contentUrl=" + contentUrl + '}';
    }

}
