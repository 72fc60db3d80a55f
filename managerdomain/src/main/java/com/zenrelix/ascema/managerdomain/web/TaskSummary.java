/*
 * Summarises one task for display: id, name, creation time as text, and the counts of devices and
 * matches. All values are fixed at construction.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.time.Instant;

public class TaskSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String created;
    private final int numDevices;
    private final int numMatches;

    public TaskSummary(String id, String name, Instant created, int numDevices, int numMatches) {
        this.id = id;
        this.name = name;
        // A null creation time is stored as an empty string; otherwise Instant.toString gives
        // ISO-8601 text. Either way, getCreated never returns null.
        if (created == null) {
            this.created = "";
        } else {
            this.created = created.toString();
        }
        this.numDevices = numDevices;
        this.numMatches = numMatches;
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

    public int getNumDevices() {
        return numDevices;
    }

    public int getNumMatches() {
        return numMatches;
    }
}
