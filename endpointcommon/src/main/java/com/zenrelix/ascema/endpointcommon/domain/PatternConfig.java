package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;

import java.io.Serializable;
import java.util.Objects;

/**
 * One pattern a search looks for, as the search command carries it: the pattern in its serialised
 * form (the name its matches are reported under), with the least confidence and the least number
 * of matches a file needs before it is reported, and the context words the user chose for it.
 */
public class PatternConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The serialised pattern, rebuilt with PatternFactory.deserialisePattern.
     */
    private final String name;
    /**
     * The name shown to users.
     */
    private final String patternDisplayName;
    private final Confidence confidence;
    /**
     * Kept as given; its range is not checked here.
     */
    private final int minMatches;
    /**
     * Empty for the pattern's default context words.
     */
    private PatternContextWords contextWords;

    public PatternConfig(String name, String patternDisplayName, Confidence confidence, int minMatches,
            PatternContextWords contextWords) {
        this.name = name;
        this.patternDisplayName = patternDisplayName;
        this.confidence = confidence;
        this.minMatches = minMatches;
        this.contextWords = contextWords;
    }

    public String getName() {
        return name;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public int getMinMatches() {
        return minMatches;
    }

    public PatternContextWords getContextWords() {
        return contextWords;
    }

    /**
     * Changes the hash code: a config held in a set must be put in a new set afterwards.
     */
    public void setContextWords(PatternContextWords contextWords) {
        this.contextWords = contextWords;
    }

    /**
     * Compared by every field, as the patterns of a search are kept in a set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain PatternConfig.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PatternConfig other = (PatternConfig) obj;
        return minMatches == other.minMatches
                && Objects.equals(name, other.name)
                && Objects.equals(patternDisplayName, other.patternDisplayName)
                && confidence == other.confidence
                && Objects.equals(contextWords, other.contextWords);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, including contextWords, which can change
        // after construction.
        return Objects.hash(name, patternDisplayName, confidence, minMatches, contextWords);
    }
}
