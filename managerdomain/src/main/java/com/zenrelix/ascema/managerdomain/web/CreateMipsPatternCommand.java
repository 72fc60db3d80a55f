package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Request to make a pattern that matches files carrying any of the given Microsoft Information
 * Protection labels, sent as JSON in a request parameter.
 */
public class CreateMipsPatternCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No default, so it is null unless the request sets it.
     */
    private String displayName;
    /**
     * The labels as the manager listed them from the O365 tenant.
     */
    private List<MIPLabel> labels = new ArrayList<>();
    /**
     * True to keep the pattern under the display name for the user.
     */
    private boolean save;

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the list itself. It starts empty, so it is null only when the request sets it to
     * null.
     */
    public List<MIPLabel> getLabels() {
        return labels;
    }

    public boolean isSave() {
        return save;
    }
}
