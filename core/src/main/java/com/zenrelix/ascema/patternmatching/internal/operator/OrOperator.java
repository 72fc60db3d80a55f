/*
 * Combines the two sides of a compound pattern so that a match on either side is enough.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches when either side matches, reporting the matches of both.
 */
public class OrOperator implements PatternOperator {

    private static final long serialVersionUID = 1L;

    @Override
    public OperatorType getType() {
        return OperatorType.OR;
    }

    @Override
    public List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right) {
        // Left results come first, then right, with duplicates kept; when both sides are empty the
        // result is empty, which means no match.
        List<PatternMatchResult> ret = new ArrayList<>(left);
        ret.addAll(right);
        return ret;
    }

    @Override
    public String toString() {
        return OperatorType.OR.name();
    }
}
