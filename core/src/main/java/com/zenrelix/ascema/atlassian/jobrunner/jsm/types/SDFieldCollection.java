/*
 * SDRequest builds this from its requestFieldValues array, or through the empty constructor when
 * that array is absent. Each entry whose fieldId is "attachment" adds every object of its "value"
 * array as an SDAttachment. Every other entry becomes one SDField.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splits the requestFieldValues array of a request into attachments and
 * ordinary fields.
 */
public class SDFieldCollection {

    private final List<SDAttachment> attachments;
    private final List<SDField> fields;
    private long size;

    /**
     * Used when the request has no requestFieldValues. Both lists stay empty and size stays 0.
     */
    SDFieldCollection() {
        attachments = new ArrayList<>();
        fields = new ArrayList<>();
    }

    SDFieldCollection(JSONArray arr) {
        attachments = new ArrayList<>();
        fields = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            final JSONObject f = arr.getJSONObject(i);
            final String fieldId = f.optString("fieldId");
            // optString gives "" for a missing key, never null, so an entry without fieldId is
            // kept as an ordinary field.
            if (fieldId != null) {
                if ("attachment".equals(fieldId)) {
                    // the attachment field holds an array of attachment objects
                    final JSONArray attachArr = f.optJSONArray("value");
                    if (attachArr != null) {
                        for (int j = 0; j < attachArr.length(); j++) {
                            final JSONObject attach = attachArr.getJSONObject(j);
                            attachments.add(new SDAttachment(attach));
                        }
                    }
                } else {
                    fields.add(new SDField(f));
                    // size adds the key count of each ordinary entry, not one per entry. Two
                    // entries with fieldId, label and value give 6.
                    size += f.length();
                }
            }
        }
    }

    /**
     * @return the attachments
     */
    public List<SDAttachment> getAttachments() {
        return attachments;
    }

    /**
     * @return the fields
     */
    public List<SDField> getFields() {
        return fields;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }
}
