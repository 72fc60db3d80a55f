/*
 * Pairs a SQL query text with the name it is shown under, as a value object compared on both. The
 * fields are set only by the constructors; the no-argument one gives empty strings, not nulls.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named SQL query run by a database search.
 */
public class DBQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private String query;
    private String displayName;

    public DBQuery() {
        this.query = "";
        this.displayName = "";
    }

    public DBQuery(String query, String displayName) {
        this.query = query;
        this.displayName = displayName;
    }

    public String getQuery() {
        return query;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets of queries drop duplicates by query text and display name together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(query, displayName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof keeps a subclass from ever equalling a plain DBQuery.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DBQuery other = (DBQuery) obj;
        // Objects.equals lets two null fields match without throwing.
        return Objects.equals(query, other.query) && Objects.equals(displayName, other.displayName);
    }
}
