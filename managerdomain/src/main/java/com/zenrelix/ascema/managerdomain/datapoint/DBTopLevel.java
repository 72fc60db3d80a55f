package com.zenrelix.ascema.managerdomain.datapoint;

import java.io.Serializable;

/**
 * Count of rows by pattern in a table
 */
public class DBTopLevel implements Serializable {

    private final static long serialVersionUID = 1L;

    private final String patternDisplayName;
    /**
     * Boxed Integer, so the two-argument constructor may store null.
     */
    private final Integer count;

    //need default constructor for jackson serialisation to work.
    public DBTopLevel() {
        this.patternDisplayName = "";
        this.count = 0;
    }

    public DBTopLevel(String patternDisplayName, Integer count) {
        this.patternDisplayName = patternDisplayName;
        this.count = count;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public Integer getCount() {
        return count;
    }
}
