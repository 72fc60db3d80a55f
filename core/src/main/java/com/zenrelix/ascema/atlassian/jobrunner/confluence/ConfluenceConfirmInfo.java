package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a confirm needs to fetch a piece of Confluence content again: its id, version and type,
 * and where it sits. It travels as a result's confirm path, in the form {@link #encodeToString}
 * gives.
 */
public class ConfluenceConfirmInfo implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String id;
    private final int version;
    private final String type;
    private final ParentInfo parentInfo;

    /**
     * @param parentInfo null when not known
     */
    public ConfluenceConfirmInfo(String id, int version, String type, ParentInfo parentInfo) {
        this.id = id;
        this.version = version;
        this.type = type;
        this.parentInfo = parentInfo;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    /**
     * "page", "blogpost", "comment" or "attachment".
     */
    public String getType() {
        return type;
    }

    /**
     * A JSON object of id, version and type, with the parent's fields when known.
     */
    public String encodeToString() {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("version", version);
        obj.put("type", type);
        if (parentInfo != null) {
            obj.put("path", parentInfo.path());
            obj.put("parentId", parentInfo.parentId());
            obj.put("actionableParentId", parentInfo.actionableParentId());
        }
        return obj.toString();
    }

    /**
     * The id of the page (or blog post) the actions apply to: the actionable parent of a comment
     * or attachment, else the content itself.
     */
    public String getActionableId() {
        // A missing parent field reads back from fromString as "", not null, so an empty id also
        // falls back to the content's own id.
        return parentInfo == null || parentInfo.actionableParentId() == null || parentInfo.actionableParentId().isEmpty()
                ? id : parentInfo.actionableParentId();
    }

    /**
     * Reads back what {@link #encodeToString} gave; empty when it cannot.
     */
    public static Optional<ConfluenceConfirmInfo> fromString(String in) {
        try {
            JSONObject obj = new JSONObject(in);
            // The parent is read back only when "path" was written. Its id is the content's own
            // id, and absent parent fields become "".
            ParentInfo parent = obj.has("path") ? new ParentInfo(obj.getString("id"), obj.optString("path"),
                    obj.optString("parentId"), obj.optString("actionableParentId")) : null;
            return Optional.of(new ConfluenceConfirmInfo(obj.getString("id"), obj.getInt("version"),
                    obj.getString("type"), parent));
        } catch (JSONException | NullPointerException ex) {
            return Optional.empty();
        }
    }
}
