/*
 * Wraps a SpecialPatternType as its ordinal, so it travels as a plain int id.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;

import java.io.Serializable;

/**
 * Contains pattern type information - the id is the ordinal of a {@link SpecialPatternType}
 *
 */
public class PatternType implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;

    /**
     * The id depends on the order of constants in SpecialPatternType, so reordering that enum
     * changes every id after the move.
     */
    public static PatternType fromSpecialPatternType(SpecialPatternType type) {
        return new PatternType(type.ordinal());
    }

    public PatternType(int id) {
        this.id = id;
    }

    /**
     * Leaves id at 0.
     */
    public PatternType() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
