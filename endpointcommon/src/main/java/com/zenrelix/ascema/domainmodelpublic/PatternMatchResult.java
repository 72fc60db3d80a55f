package com.zenrelix.ascema.domainmodelpublic;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One match of a pattern in a file: where it is, the text matched and how sure the pattern is,
 * plus the review status the manager and the user give it later.
 *
 * Natural ordering is pattern name, then confidence, then location, then the text digests when
 * both sides have one; matches that compare equal count as the same match in sorted sets.
 */
public class PatternMatchResult implements IPatternMatchResult, Comparable<PatternMatchResult>, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    /**
     * Final: a match keeps its place, and only its text, confidence and status change.
     */
    private final int location;
    private String matchingText;
    /**
     * Never null: an empty hash stands for "no digest taken", so stores can always read hash().
     */
    private HashDigest matchingTextDigest = new HashDigest("");
    /**
     * Empty rather than null until the matcher sets it.
     */
    private String surroundingText = "";
    private Confidence confidence;
    private ResultStatus status;
    private ResultStatusReason resultStatusReason;
    private String customStatusReason;
    private Instant lastStatusChange;

    /**
     * A new match: FOUND with no reason, stamped now.
     *
     * @param confidence ordinal of a {@link Confidence}
     */
    public PatternMatchResult(String name, String displayName, int location, String matchingText, int confidence) {
        this(name, displayName, location, matchingText, confidence, ResultStatus.FOUND, ResultStatusReason.NONE, "");
    }

    /**
     * A match rebuilt with the status it already has.
     *
     * @param confidence ordinal of a {@link Confidence}; one outside the enum throws
     * ArrayIndexOutOfBoundsException
     */
    public PatternMatchResult(String name, String displayName, int location, String matchingText, int confidence,
            ResultStatus status, ResultStatusReason reason, String customStatusReason) {
        this.name = name;
        this.displayName = displayName;
        this.location = location;
        this.matchingText = matchingText;
        // An ordinal outside 0 to 3 throws here, before any other field is used.
        this.confidence = Confidence.values()[confidence];
        this.status = status;
        this.resultStatusReason = reason;
        this.customStatusReason = customStatusReason;
        // A rebuilt match is also stamped with the current time, not with the time its status last
        // changed.
        this.lastStatusChange = Instant.now();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A match from a pattern carries no decoration, so this is its display name.
     */
    @Override
    public String getDecoratedPatternDisplayName() {
        return displayName;
    }

    @Override
    public int getLocation() {
        return location;
    }

    @Override
    public String getMatchingText() {
        return matchingText;
    }

    /**
     * The encryptor replaces the plain text with its encrypted form here.
     */
    public void setMatchingText(String matchingText) {
        this.matchingText = matchingText;
    }

    @Override
    public HashDigest getMatchingTextDigest() {
        return matchingTextDigest;
    }

    public void setMatchingTextDigest(HashDigest matchingTextDigest) {
        this.matchingTextDigest = matchingTextDigest;
    }

    public boolean hasMatchingTextDigest() {
        // The setter accepts null, so every level is checked before the hash is read.
        return matchingTextDigest != null && matchingTextDigest.hash() != null && !matchingTextDigest.hash().isEmpty();
    }

    @Override
    public String getSurroundingText() {
        return surroundingText;
    }

    public void setSurroundingText(String surroundingText) {
        this.surroundingText = surroundingText;
    }

    @Override
    public Confidence getConfidence() {
        return confidence;
    }

    /**
     * Unlike setStatus, this does not stamp the time, and neither do the reason setters.
     */
    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    @Override
    public int getConfidenceOrdinal() {
        return confidence.ordinal();
    }

    @Override
    public ResultStatus getStatus() {
        return status;
    }

    /**
     * Every status change stamps the current time.
     */
    public void setStatus(ResultStatus status) {
        this.status = status;
        this.lastStatusChange = Instant.now();
    }

    @Override
    public ResultStatusReason getResultStatusReason() {
        return resultStatusReason;
    }

    public void setResultStatusReason(ResultStatusReason resultStatusReason) {
        this.resultStatusReason = resultStatusReason;
    }

    @Override
    public String getCustomStatusReason() {
        return customStatusReason;
    }

    public void setCustomStatusReason(String customStatusReason) {
        this.customStatusReason = customStatusReason;
    }

    @Override
    public Instant getLastStatusChange() {
        return lastStatusChange;
    }

    /**
     * One summary line for a set of matches, e.g. "Patterns: A : Confidence HIGH(2)\tB :
     * Confidence LOW". Equal display name and confidence pairs are counted together, a count and
     * tab follow only repeated entries, and entry order is not fixed. Null or empty gives "".
     */
    public static String getPatternMatchesAsDisplayString(Collection<? extends IPatternMatchResult> patternMatches) {
        if (patternMatches == null || patternMatches.isEmpty()) {
            return "";
        }
        Map<String, Integer> count = new HashMap<>();
        for (IPatternMatchResult res : patternMatches) {
            // Gives keys like "A : Confidence HIGH", which use the enum constant name, not the
            // display name.
            String display = res.getDisplayName() + " : Confidence " + res.getConfidence();
            count.merge(display, 1, Integer::sum);
        }
        // The prefix follows the number of matches, not the number of distinct entries.
        StringBuilder ret = new StringBuilder(patternMatches.size() > 1 ? "Patterns: " : "Pattern: ");
        // HashMap iteration, so entry order can differ between runs.
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            ret.append(e.getKey());
            if (e.getValue() > 1) {
                ret.append("(").append(e.getValue()).append(")").append('\t');
            }
        }
        return ret.toString();
    }

    @Override
    public int compareTo(PatternMatchResult o) {
        // Names are compared first; a null name on either side throws NullPointerException.
        int ret = this.name.compareTo(o.name);
        if (ret != 0) {
            return ret;
        }
        // Lower confidence sorts first.
        ret = Integer.compare(getConfidenceOrdinal(), o.getConfidenceOrdinal());
        if (ret != 0) {
            return ret;
        }
        ret = Integer.compare(this.location, o.location);
        if (ret != 0) {
            return ret;
        }
        // The digest tells apart different texts at the same place, e.g. after a file changed.
        if (this.hasMatchingTextDigest() && o.hasMatchingTextDigest()) {
            return this.matchingTextDigest.hash().compareTo(o.matchingTextDigest.hash());
        }
        // If one side has no digest, matches at the same name, confidence and location compare
        // equal, and a sorted set keeps only one of them.
        return 0;
    }
}
