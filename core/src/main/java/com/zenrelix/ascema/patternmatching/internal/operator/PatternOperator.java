package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.io.Serializable;
import java.util.List;

/**
 * Combines the matches of the two sides of a compound pattern. toString gives the form stored in
 * compound pattern names, which OperatorFactory.fromString reads back.
 */
public interface PatternOperator extends Serializable {

    /**
     * The same type is also given as the operator's stored form by toString.
     */
    OperatorType getType();

    /**
     * The matches the compound reports; empty when the compound does not match.
     */
    List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right);

    /**
     * The word shown between the sides in a compound's display name.
     */
    default String getDisplayString() {
        // NEAR and NAND override this to show their distance and their "AND NOT" form.
        return toString();
    }
}
