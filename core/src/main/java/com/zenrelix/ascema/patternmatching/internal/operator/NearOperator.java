package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches when a match of each side lies within the given number of characters of the other,
 * reporting every match that has such a partner. Stored as "NEAR:distance".
 */
public class NearOperator implements PatternOperator {

    private static final long serialVersionUID = 1L;

    static final String SEPARATOR = ":";

    private final int distance;

    public NearOperator(int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public OperatorType getType() {
        return OperatorType.NEAR;
    }

    @Override
    public List<PatternMatchResult> operate(List<PatternMatchResult> left, List<PatternMatchResult> right) {
        // The set drops a match paired more than once and keeps first-seen order. Every pair is
        // compared, so the cost is left size times right size.
        Set<PatternMatchResult> ret = new LinkedHashSet<>();
        for (PatternMatchResult l : left) {
            for (PatternMatchResult r : right) {
                // gap is never negative, so a negative distance never matches.
                if (gap(l, r) <= distance) {
                    ret.add(l);
                    ret.add(r);
                }
            }
        }
        return new ArrayList<>(ret);
    }

    /**
     * Characters between the end of the first match and the start of the second; 0 when they
     * overlap.
     */
    private static int gap(PatternMatchResult a, PatternMatchResult b) {
        // On equal locations a counts as first.
        PatternMatchResult first = a.getLocation() <= b.getLocation() ? a : b;
        PatternMatchResult second = first == a ? b : a;
        // Example: a match at 10 with text "abcd" ends at 14. One at 20 is then 6 apart.
        int end = first.getLocation() + first.getMatchingText().length();
        return Math.max(0, second.getLocation() - end);
    }

    @Override
    public String getDisplayString() {
        return "NEAR(" + distance + ")";
    }

    @Override
    public String toString() {
        return OperatorType.NEAR.name() + SEPARATOR + distance;
    }
}
