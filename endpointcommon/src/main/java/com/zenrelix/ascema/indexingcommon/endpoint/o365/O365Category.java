package com.zenrelix.ascema.indexingcommon.endpoint.o365;

import java.io.Serializable;

/**
 * An Outlook category that an O365 mail or calendar action puts on the items found; the
 * category is created with this colour when the mailbox does not have it yet.
 */
public class O365Category implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are not final so a JSON reader can fill them after calling the private constructor.
     */
    private String name;
    private O365CategoryColour colour;

    /**
     * Needed for JSON reading.
     */
    private O365Category() {
    }

    /**
     * The colour is written as the constant's name, e.g. "RED".
     */
    public O365Category(String name, O365CategoryColour colour) {
        this.name = name;
        this.colour = colour;
    }

    public String getName() {
        return name;
    }

    public O365CategoryColour getColour() {
        return colour;
    }
}
