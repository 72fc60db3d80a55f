/*
 * A brief listing entry for a task: id, name, creation time as text, action display name, and
 * whether all were cancelled. Instances sort by name.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.time.Instant;

public class SmallDetails implements Serializable,Comparable<SmallDetails> {

    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String created;
    private final String actionDisplayName; 
    private final boolean allCancelled;

    /**
     * created must not be null; it is stored through Instant.toString in ISO-8601 form. A null
     * actiondisplay is stored as an empty string.
     */
    public SmallDetails(String id, String name, Instant created, String actiondisplay, boolean allcancelled) {
        this.id = id;
        this.name = name;
        this.created = created.toString();
        this.actionDisplayName = (actiondisplay != null) ? actiondisplay : "";
        this.allCancelled = allcancelled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreated() {
        return created;
    }

    public String getActionDisplayName() {
        return actionDisplayName;
    }

    public boolean isAllCancelled() {
        return allCancelled;
    }

    /**
     * Orders by name alone using String.compareTo, so uppercase letters sort before lowercase
     * ones: "Zeta" comes before "alpha".
     */
    @Override
    public int compareTo(SmallDetails o) {
        return name.compareTo(o.name);
    }

}
