package com.zenrelix.ascema.patternmatching.internal.operator;

/**
 * How a compound pattern combines the matches of its two sides.
 */
public enum OperatorType {
    /**
     * The names are the stored forms read back by OperatorFactory; NEAR adds ":distance".
     */
    AND,
    OR,
    NOT,
    NAND,
    NEAR
}
