/*
 * Matches every file: hasResults answers true for any text setter, and getResults builds one
 * HIGH-confidence result from getName and getDisplayName, at position 0 with empty match text. Its
 * other members give neutral answers: no tags, context words or country code, and redact leaves
 * text unchanged.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches every file, with one result that stands for the file itself. It is the left side of a
 * NOT compound, whose result it becomes when the right side does not match.
 */
public class TruePattern implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter textSetter) {
        // The text setter is not read; the empty match text and position 0 fit a result that
        // stands for the whole file, and the confidence is stored as HIGH's ordinal.
        return Collections.singletonList(new PatternMatchResult(getName(), getDisplayName(), 0, "",
                Confidence.HIGH.ordinal()));
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return true;
    }

    @Override
    public String redact(String match, char redactChar) {
        // Returned unchanged; the result's match text is empty.
        return match;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.TRUE.toString();
    }

    @Override
    public String getDisplayName() {
        return "Any File";
    }

    @Override
    public String getDescription() {
        return "Matches every file";
    }

    @Override
    public String getCountryCode() {
        return "";
    }

    @Override
    public Set<String> getTags() {
        // A new empty set each call, so a caller that adds to it changes nothing here.
        return new HashSet<>();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.NONE;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
