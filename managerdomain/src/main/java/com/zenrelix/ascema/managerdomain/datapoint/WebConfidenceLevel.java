package com.zenrelix.ascema.managerdomain.datapoint;

import com.zenrelix.ascema.domainmodelpublic.Confidence;

import java.io.Serializable;

/**
 * Web form of a {@link Confidence}: the id is the ordinal of the Confidence, so ids compare in the
 * same order as the levels, and the name is its display name.
 */
public class WebConfidenceLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public fields as well as getters and setters; both paths change the same values.
     */
    public int id;
    public String name;

    public static WebConfidenceLevel fromConfidence(Confidence c) {
        // Reordering the Confidence constants changes the ids the web side sees.
        return new WebConfidenceLevel(c.ordinal(), c.getDisplayName());
    }

    public WebConfidenceLevel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Leaves id 0 and name null until the fields are set.
     */
    public WebConfidenceLevel() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
