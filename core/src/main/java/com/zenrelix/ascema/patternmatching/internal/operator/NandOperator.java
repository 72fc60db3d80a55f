package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Left and not right": matches when the left side matches and the right side does not,
 * reporting the left side's matches (a file with neither has no match to report).
 */
public class NandOperator implements PatternOperator {

    private static final long serialVersionUID = 1L;

    @Override
    public OperatorType getType() {
        return OperatorType.NAND;
    }

    @Override
    public List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right) {
        // Any right-side match cancels the compound, however many left matches there are.
        if (left.isEmpty() || !right.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(left);
    }

    @Override
    public String getDisplayString() {
        return "AND NOT";
    }

    @Override
    public String toString() {
        return OperatorType.NAND.name();
    }
}
