package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;

import java.io.Serializable;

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
}
