/*
 * Holds one entry of a request's requestFieldValues as three strings, fieldId, label and value,
 * each "" when missing. A non-string value such as an array is kept as its JSON text.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.io.Serializable;

import org.json.JSONObject;

public class SDField implements Serializable {
    private static final long serialVersionUID = 42L;

    private final String fieldId;
    private final String label;
    private final String value;

    public SDField(JSONObject obj) {
        fieldId = obj.optString("fieldId");
        label = obj.optString("label");
        value = obj.optString("value");
    }

    /**
     * @return the fieldId
     */
    public String getFieldId() {
        return fieldId;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
