/*
 * Turns stored operator text back into a new operator instance, returning empty instead of
 * throwing for null, unknown or malformed input.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import java.util.Optional;

/**
 * Reads back an operator from its stored form (its toString).
 */
public final class OperatorFactory {

    private OperatorFactory() {
    }

    /**
     * "AND", "OR", "NOT", "NAND" or "NEAR:distance"; anything else gives empty.
     */
    public static Optional<PatternOperator> fromString(String str) {
        if (str == null) {
            return Optional.empty();
        }
        String s = str.trim();
        // NEAR carries its distance after the colon, e.g. " NEAR:25 " trims to "NEAR:25" and
        // parses 25, while "NEAR:" or "NEAR:x" makes parseInt throw and gives empty.
        if (s.startsWith(OperatorType.NEAR.name() + NearOperator.SEPARATOR)) {
            try {
                int distance = Integer.parseInt(s.substring(OperatorType.NEAR.name().length() + NearOperator.SEPARATOR.length()));
                return Optional.of(new NearOperator(distance));
            } catch (NumberFormatException ex) {
                return Optional.empty();
            }
        }
        // Names are compared exactly after trimming, so lower case "and" gives empty.
        switch (s) {
            case "AND":
                return Optional.of(new AndOperator());
            case "OR":
                return Optional.of(new OrOperator());
            case "NOT":
                return Optional.of(new NotOperator());
            case "NAND":
                return Optional.of(new NandOperator());
            default:
                return Optional.empty();
        }
    }
}
