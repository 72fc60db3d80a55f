package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches when the right side does not. The left side is a TruePattern, whose one result stands
 * for the file and is what the compound reports.
 */
public class NotOperator implements PatternOperator {

    private static final long serialVersionUID = 1L;

    @Override
    public OperatorType getType() {
        return OperatorType.NOT;
    }

    @Override
    public List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right) {
        // Only what the right side found decides the outcome. The left list is returned as is.
        if (!right.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(left);
    }

    @Override
    public String toString() {
        return OperatorType.NOT.name();
    }
}
