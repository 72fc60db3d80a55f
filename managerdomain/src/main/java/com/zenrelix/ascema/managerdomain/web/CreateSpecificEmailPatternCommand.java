package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Request to make a pattern that matches emails by their sender and recipients, sent as JSON in a
 * request parameter. Each list holds the addresses (wildcards allowed) looked for in that header.
 */
public class CreateSpecificEmailPatternCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No default, so it is null unless the request sets it.
     */
    private String displayName;
    /**
     * All four lists start empty, so a header the request leaves unset gives an empty list, not
     * null. The getters return the lists themselves.
     */
    private List<String> from = new ArrayList<>();
    private List<String> to = new ArrayList<>();
    private List<String> cc = new ArrayList<>();
    private List<String> bcc = new ArrayList<>();
    /**
     * True to keep the pattern under the display name for the user.
     */
    private boolean save;

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getFrom() {
        return from;
    }

    public List<String> getTo() {
        return to;
    }

    public List<String> getCc() {
        return cc;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public boolean isSave() {
        return save;
    }
}
