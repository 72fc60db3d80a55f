/*
 * Parses one page of attachments. The base class records start, limit, size and last-page flag,
 * then each object in "values" becomes an SDAttachment, in order. A missing "values" array yields
 * an empty list. create returns a fresh SDAttachmentCollection for another page.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAttachmentCollection extends SdBaseCollection<SDAttachmentCollection> {
    private static final long serialVersionUID = 42L;

    private final List<SDAttachment> attachments;

    public SDAttachmentCollection(JSONObject obj, String url) {
        super(obj, url);
        attachments = new ArrayList<>();
        final JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject val = arr.getJSONObject(i);
                attachments.add(new SDAttachment(val));
            }
        }
    }

    /**
     * Gives the number of parsed attachments, not the "size" field stored by the base class.
     */
    @Override
    public int getSize() {
        return this.attachments.size();
    }

    @Override
    public SDAttachmentCollection create(JSONObject obj, String url) {
        return new SDAttachmentCollection(obj, url);
    }

    /**
     * @return the attachments
     */
    public List<SDAttachment> getAttachments() {
        return attachments;
    }

}
