package com.zenrelix.ascema.patternmatching.patterns.similar;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Matches files whose text is like that of a reference file, by comparing similarity hashes
 * (SimilarHashCreator). A distance up to VERY_SIMILAR is a match of high confidence, up to
 * SIMILAR one of medium confidence. The match text is the reference file's path. Its name is the
 * SIMILAR_FILE prefix followed by the file, hash and display name as JSON.
 */
public class SimilarPattern implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    /**
     * The thresholds are inclusive. A distance of 0 to 50 gives HIGH, 51 to 100 gives MEDIUM, and
     * above 100 is no match.
     */
    static final int VERY_SIMILAR = 50;
    static final int SIMILAR = 100;

    private record Saved(String filename, String hash, String displayName) {
    }

    private final String filename;
    private final String hash;
    private final String displayName;

    /**
     * Distance to the last file compared, -1 before any comparison or after one that failed.
     */
    private int lastDifference = -1;

    /**
     * No reference file, describing the kind of pattern; it matches nothing.
     */
    public SimilarPattern() {
        this("", "", "");
    }

    public SimilarPattern(String filename, String hash, String displayName) {
        this.filename = filename;
        this.hash = hash;
        this.displayName = displayName == null ? "" : displayName;
    }

    public static Optional<SimilarPattern> fromName(String name) {
        try {
            // The method skips as many characters as the SIMILAR_FILE prefix has, so name must
            // start with that prefix.
            Saved s = new Gson().fromJson(name.substring(BuiltInPatternNames.SIMILAR_FILE.toString().length()), Saved.class);
            // Gson gives null for empty input and leaves missing fields null. Without a filename
            // or hash the pattern cannot be rebuilt. A missing displayName is allowed, because the
            // constructor turns it into "".
            if (s == null || s.filename() == null || s.hash() == null) {
                return Optional.empty();
            }
            return Optional.of(new SimilarPattern(s.filename(), s.hash(), s.displayName()));
        } catch (JsonParseException ex) {
            return Optional.empty();
        }
    }

    @Override
    public String getName() {
        // The record's component names are the JSON field names. Renaming them stops fromName
        // reading names already stored.
        return BuiltInPatternNames.SIMILAR_FILE.toString() + new Gson().toJson(new Saved(filename, hash, displayName));
    }

    @Override
    public void compareHash(String otherHash) {
        // With an empty reference hash, as in the no-argument instance, nothing is compared. hash
        // is final, so lastDifference stays -1 and the pattern never matches.
        if (hash.isEmpty()) {
            return;
        }
        OptionalInt diff = SimilarHashCreator.difference(hash, otherHash);
        // A hash that cannot be read counts as no match, not as distance 0.
        lastDifference = diff.isPresent() ? diff.getAsInt() : -1;
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        return lastDifference >= 0 && lastDifference <= SIMILAR;
    }

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter textSetter) {
        if (!hasResults(textSetter)) {
            return Collections.emptyList();
        }
        Confidence conf = lastDifference <= VERY_SIMILAR ? Confidence.HIGH : Confidence.MEDIUM;
        // The whole file matches, so the position is 0 and the match text is the reference path.
        // Confidence is passed as its ordinal.
        PatternMatchResult res = new PatternMatchResult(getName(), getDisplayName(), 0, filename, conf.ordinal());
        res.setSurroundingText("Similarity distance " + lastDifference + " to " + filename);
        return Collections.singletonList(res);
    }

    @Override
    public String redact(String match, char redactChar) {
        // The match text is the reference file's path, not text from the scanned file, so it is
        // returned unchanged.
        return match;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        return 0;
    }

    @Override
    public boolean isByHashPattern() {
        return true;
    }

    @Override
    public String getDisplayName() {
        if (!displayName.isEmpty()) {
            return displayName;
        }
        if (filename.isEmpty()) {
            return "Similar File";
        }
        // the file's own name, after the last separator of a Windows or Unix path
        int i = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return "Similar to " + filename.substring(i + 1);
    }

    @Override
    public String getDescription() {
        if (filename.isEmpty()) {
            return "Files whose text is similar to that of an uploaded file";
        }
        return "Files similar to " + filename;
    }

    @Override
    public String getCountryCode() {
        return "";
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.SIMILAR_FILE;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
