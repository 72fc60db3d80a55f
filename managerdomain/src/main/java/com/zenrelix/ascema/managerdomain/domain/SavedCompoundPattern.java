/*
 * Serializable value for a named compound pattern: two operand strings, lhs and rhs, joined by an
 * operator string, plus a description. Fields are set only through the five-argument constructor
 * and read through getters. The no-arg constructor leaves every field null.
 */
package com.zenrelix.ascema.managerdomain.domain;

import java.io.Serializable;

public class SavedCompoundPattern  implements Serializable {
    private static final long serialVersionUID = 42L;

    private String name;
    private String description;
    private String lhs;
    private String rhs;
    private String operator;

    public SavedCompoundPattern() {
    }

    public SavedCompoundPattern(String lhs, String rhs, String operator, String name, String description) {
        this.lhs = lhs;
        this.rhs = rhs;
        this.operator = operator;
        this.name = name;
        this.description = description;
    }

    public String getLhs() {
        return lhs;
    }

    public String getRhs() {
        return rhs;
    }

    public String getOperator() {
        return operator;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
