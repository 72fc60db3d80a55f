/*
 * Combines the two sides of a compound pattern by requiring both to have matches; the operator
 * holds no fields, so any instance behaves like any other.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches when both sides match, reporting the matches of both.
 */
public class AndOperator implements PatternOperator {

    private static final long serialVersionUID = 1L;

    @Override
    public OperatorType getType() {
        return OperatorType.AND;
    }

    @Override
    public List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right) {
        // If either side is empty there is no match, so nothing is reported even when the other
        // side found results.
        if (left.isEmpty() || right.isEmpty()) {
            return Collections.emptyList();
        }
        // Left results come first, then right, with duplicates kept.
        List<PatternMatchResult> ret = new ArrayList<>(left);
        ret.addAll(right);
        return ret;
    }

    @Override
    public String toString() {
        return OperatorType.AND.name();
    }
}
