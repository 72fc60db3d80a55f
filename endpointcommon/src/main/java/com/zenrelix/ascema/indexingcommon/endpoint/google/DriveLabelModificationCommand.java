package com.zenrelix.ascema.indexingcommon.endpoint.google;

import java.io.Serializable;

/**
 * The Google Drive label a Drive label action puts on the files found, as the UI picks it from
 * the labels the agent listed ({@link GoogleDriveLabel}).
 */
public class DriveLabelModificationCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The label's id in the Drive Labels API.
     */
    private String labelId;
    /**
     * The label's name, for people to read.
     */
    private String labelName;

    /**
     * With the default Jackson settings these getters name the JSON properties written, labelId
     * and labelName.
     */
    public String getLabelId() {
        return labelId;
    }

    public String getLabelName() {
        return labelName;
    }
}
