package com.zenrelix.ascema.domainmodelpublic;

import java.util.List;

/**
 * How sure a pattern is of a match, lowest first. The order is the comparison: callers compare
 * and store ordinals, and the pattern matcher raises or lowers a match by one ordinal, so
 * constants must never be reordered.
 */
public enum Confidence {
    /**
     * Ordinals 0 to 3 are stored, and PatternMatchResult indexes values() by them.
     */
    NONE("None"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High");

    private static final List<Confidence> DISPLAY_ORDER = List.of(LOW, MEDIUM, HIGH);

    private final String displayName;

    Confidence(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return true if this level is strictly above other
     */
    public boolean isHigherConfidence(Confidence other) {
        // Equal levels give false.
        return this.ordinal() > other.ordinal();
    }

    /**
     * The levels a user can choose, lowest first; NONE is left out because no match is reported
     * with it.
     */
    public static List<Confidence> getDisplayOrder() {
        return DISPLAY_ORDER;
    }
}
