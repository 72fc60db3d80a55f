package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A page, blog post, comment or attachment as the REST API gives it, expanded with its version,
 * body, history, ancestors, space and container.
 */
public class ConfluenceContent implements IBaseConfluenceContent {

    /**
     * Only read; nothing below writes to this object.
     */
    private static final Logger LOG = Logger.getLogger(ConfluenceContent.class.getName());

    private final JSONObject json;

    public ConfluenceContent(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getId() {
        return json.optString("id");
    }

    /**
     * "page", "blogpost", "comment" or "attachment".
     */
    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public int getVersion() {
        // A version without a number counts as 1.
        return object(json, "version").optInt("number", 1);
    }

    /**
     * The body in storage form (XHTML); "" for an attachment.
     */
    public String getBody() {
        // A missing body or storage form gives "".
        return object(object(json, "body"), "storage").optString("value");
    }

    public String getSpaceKey() {
        return object(json, "space").optString("key");
    }

    /**
     * The page or blog post a comment or attachment belongs to; empty for a page or blog post.
     */
    public JSONObject getContainer() {
        return object(json, "container");
    }

    public Instant getModified() {
        return parse(object(json, "version").optString("when"));
    }

    public Instant getCreated() {
        String created = object(json, "history").optString("createdDate");
        // Content without a creation date takes its version's date, so created is never left
        // unset.
        return created.isEmpty() ? getModified() : parse(created);
    }

    /**
     * Who made the version, as the answer names them.
     */
    @Override
    public User getLastModifiedBy(ConfluenceRestBase rest) {
        // Comes from the expanded version's "by"; the connection is not used. A missing "by" gives
        // a User of an empty object.
        return new User(object(object(json, "version"), "by"));
    }

    /**
     * Never null. A missing name gives a new empty object that is not added to o.
     */
    private static JSONObject object(JSONObject o, String name) {
        JSONObject ret = o.optJSONObject(name);
        return ret == null ? new JSONObject() : ret;
    }

    /**
     * Confluence's dates ("2024-05-01T10:00:00.000Z"); now for a missing or unreadable one.
     */
    private static Instant parse(String str) {
        // An empty string gives now without a warning.
        if (!str.isEmpty()) {
            try {
                // The ISO form takes "Z" or "+00:00" offsets; an offset without a colon, like
                // "+0000", lands in the catch.
                return OffsetDateTime.parse(str).toInstant();
            } catch (DateTimeParseException ex) {
                LOG.log(Level.WARNING, "Failed to parse date {0}", str);
            }
        }
        return Instant.now();
    }
}
