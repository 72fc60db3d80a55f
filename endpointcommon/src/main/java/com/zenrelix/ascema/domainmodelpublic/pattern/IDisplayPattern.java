package com.zenrelix.ascema.domainmodelpublic.pattern;

import com.zenrelix.ascema.domainmodelpublic.Confidence;

import java.io.Serializable;
import java.util.Set;

/**
 * What the manager shows and stores of a pattern: its serialised name (from which the pattern can
 * be rebuilt), display name, description, group and defaults.
 */
public interface IDisplayPattern extends Serializable {

    /**
     * The serialised form; it starts with a BuiltInPatternNames prefix (or "COMPOUND:").
     */
    String getName();

    String getDisplayName();

    String getDescription();

    /**
     * An ISO country code, one of SpecialPatternGroupNames, or empty for user-made patterns.
     */
    String getCountryCode();

    Set<String> getTags();

    Set<String> getDefaultContextWords();

    SpecialPatternType getSpecialPatternType();

    Confidence getDefaultConfidenceLevel();

    /**
     * True for patterns that look at metadata rather than text.
     */
    default boolean isSpecial() {
        // Text patterns keep this default; a pattern that looks at metadata must override it.
        return false;
    }

    /**
     * By default the pattern's tags are its classification labels.
     */
    default ClassificationLabels getClassificationLabels() {
        // Builds a fresh copy from the tags on each call, so changing the result does not change
        // the pattern's tags.
        return ClassificationLabels.fromWords(getTags());
    }
}
