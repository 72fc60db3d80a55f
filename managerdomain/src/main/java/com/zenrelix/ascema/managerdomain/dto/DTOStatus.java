package com.zenrelix.ascema.managerdomain.dto;

/**
 * Result id and display status of one data point, built by a JPQL constructor expression; the
 * status is a ResultStatus name.
 */
public class DTOStatus {

    private final long id;
    private final String displayStatus;

    /**
     * The id is a primitive long, so the query must not select a null id.
     */
    public DTOStatus(long id, String displayStatus) {
        this.id = id;
        this.displayStatus = displayStatus;
    }

    public long getId() {
        return id;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }
}
