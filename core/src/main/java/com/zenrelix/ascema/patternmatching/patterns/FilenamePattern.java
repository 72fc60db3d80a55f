/*
 * Matches file names against a glob that is turned into a regex and compiled case-insensitively
 * through RegexWrapper. checkFilename appends one high-confidence result for each matching name to
 * a list that hasResults and getResults expose, while reusableMatches runs the same test without
 * recording anything. The pattern name is the built-in filename prefix plus the glob, so each glob
 * gets its own name.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.RegexWrapper;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;

import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilenamePattern implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String displayName;
    private RegexWrapper regexWrapper;
    private final String glob;

    /**
     * Accumulates across checkFilename calls and is not cleared here; marked Transient so the
     * persistence layer leaves it out.
     */
    @Transient
    private final List<PatternMatchResult> results = new ArrayList<>();

    /**
     * No-glob form with an empty glob and no compiled regex; its description explains the glob
     * syntax instead of naming a glob.
     */
    public FilenamePattern() {
        this.name = BuiltInPatternNames.FILENAME.toString();
        this.displayName = "Filename";
        this.glob = "";
    }

    public FilenamePattern(String fileGlob) throws RegexPatternInvalidException {
        this.name = BuiltInPatternNames.FILENAME.toString() + fileGlob;
        this.displayName = "Files named: " + fileGlob;
        generateRegex(fileGlob);
        this.glob = fileGlob;
    }

    public FilenamePattern(String fileGlob, String displayName) throws RegexPatternInvalidException {
        this.name = BuiltInPatternNames.FILENAME.toString() + fileGlob;
        this.displayName = displayName;
        generateRegex(fileGlob);
        this.glob = fileGlob;
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    /**
     * Glob-to-regex conversion is done by RegexHelpers; a regex that neither engine accepts makes
     * the constructor throw RegexPatternInvalidException.
     */
    private void generateRegex(String glob) throws RegexPatternInvalidException {
        String regexString = RegexHelpers.createRegexFromGlob(glob);
        regexWrapper = RegexWrapper.buildCaseInsensitive(regexString);
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.FILENAME;
    }

    @Override
    public boolean reusableMatches(String filename) {
        return regexWrapper.reusableMatches(filename);
    }

    @Override
    public void checkFilename(String filename) {
        // Null or empty names are ignored and never produce a result.
        if (filename == null || filename.isEmpty()) {
            return;
        }

        boolean ok = regexWrapper.reusableMatches(filename);
        if (ok) {
            // Position is 0 and the matched text is the full file name, since the whole name is
            // the match.
            PatternMatchResult res = new PatternMatchResult(this.getName(),
                    this.getDisplayName(), 0, filename, Confidence.HIGH.ordinal());
            results.add(res);
        }

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        if (glob.isEmpty()) {
            return "Returns filenames matching the given string case insensitive, glob characters * and ? are supported (e.g. *.exe or foo?.exe or foo.*) This pattern ignores the selected file extensions filter";
        } else {
            return "Filenames Matching " + glob;
        }
    }

    @Override
    public String getCountryCode() {
        return "";
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return !results.isEmpty();
    }

    /**
     * Returns the live list, so callers see later additions.
     */
    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        return this.results;
    }

    /**
     * File names are returned unredacted.
     */
    @Override
    public String redact(String match, char redactChar) {
        return match;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public boolean isFilenamePattern() {
        return true;
    }

}
