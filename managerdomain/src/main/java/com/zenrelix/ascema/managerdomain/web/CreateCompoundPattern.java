/*
 * A mutable request that combines two pattern operands, lhs and rhs, into one compound pattern,
 * with a distance, a display name and a flag for saving it. The type string chooses the operator,
 * and each isX method compares type exactly against one of five fixed labels.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class CreateCompoundPattern implements Serializable {
private static final long	serialVersionUID	= 1L;

    /**
     * These labels are the only values the isX methods recognise. The comparison is
     * case-sensitive, so a type of "and" matches none of them.
     */
    private static final String NEAR            = "Near";
    private static final String AND             = "And";
    /**
     * NAND's label "And Not" is a different string from AND's, so isAnd returns false for an "And
     * Not" type.
     */
    private static final String NAND            = "And Not";
    private static final String OR              = "Or";
    private static final String NOT             = "Not";

    private String              type;
    private String              lhs;
    private String              rhs;
    /**
     * Starts at 0. No method in this class reads it, and the operator checks ignore it.
     */
    private int                 distance        = 0;
    private String              displayName;

    private boolean             savePattern;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLhs() {
        return lhs;
    }

    public void setLhs(String lhs) {
        this.lhs = lhs;
    }

    public String getRhs() {
        return rhs;
    }

    public void setRhs(String rhs) {
        this.rhs = rhs;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isSavePattern() {
        return savePattern;
    }

    public void setSavePattern(boolean savePattern) {
        this.savePattern = savePattern;
    }

    /**
     * The type field starts null and equals is called on it, so every isX check throws
     * NullPointerException until setType has been given a non-null value.
     */
    public boolean isNot() {
        return type.equals(NOT);
    }

    public boolean isNand() {
        return type.equals(NAND);
    }

    public boolean isAnd() {
        return type.equals(AND);
    }

    public boolean isNear() {
        return type.equals(NEAR);
    }

    public boolean isOr() {
        return type.equals(OR);
    }

}
