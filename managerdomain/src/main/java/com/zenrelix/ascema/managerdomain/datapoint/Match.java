/*
 * Flattens a stored pattern match into plain fields for JSON transfer and rebuilds a MatchStored
 * from them. Enums travel as ordinals, the digest as its hash string and confidence as a
 * WebConfidenceLevel. The BaseMatchStored constructor and toPatternMatchResult are inverses over
 * these fields, so ResultStatus and ResultStatusReason must keep the same constant order on both
 * ends. Equality and hashing use only pattern name, location and status.
 */
package com.zenrelix.ascema.managerdomain.datapoint;

import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.managerdomain.domain.BaseMatchStored;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serialisable form of MatchStored, where data structures that are not
 * compatible with jackson are replaced by simpler types.
 *
 * This class should mirror MatchStored
 */
public final class Match implements Serializable {

    private final static long serialVersionUID = 1L;

    private String patternSerialisedName;
    private String patternDisplayName;
    private int location;
    private String matchingText;
    private String matchingTextDigest;
    private String surroundingText;
    private WebConfidenceLevel confidence;
    private int status; //index of ResultStatus
    private int statusReason; //index of ResultStatusReason
    private String customStatusReason;

    public Match() {

    }

    /**
     * Each getter result is used directly, so a null digest, status or reason throws
     * NullPointerException here.
     */
    public Match(BaseMatchStored pm) {
        this.patternSerialisedName = pm.getPatternName();
        this.patternDisplayName = pm.getPatternDisplayName();
        this.confidence = WebConfidenceLevel.fromConfidence(pm.getConfidence());
        this.location = pm.getLocation();
        this.matchingText = pm.getMatchingText();
        this.matchingTextDigest = pm.getMatchingTextDigest().hash();
        this.surroundingText = pm.getSurroundingText();
        this.status = pm.getStatus().ordinal();
        this.statusReason = pm.getResultStatusReason().ordinal();
        // Only a CUSTOM reason keeps its free text; every other reason stores an empty string.
        if (pm.getResultStatusReason().equals(ResultStatusReason.CUSTOM)) {
            this.customStatusReason = pm.getCustomStatusReason();
        } else {
            this.customStatusReason = "";
        }
    }

    /**
     * Surrounding text and digest are set after construction because the constructor call here
     * does not pass them. An ordinal outside the current enum range throws
     * ArrayIndexOutOfBoundsException, and a null confidence throws NullPointerException.
     */
    public MatchStored toPatternMatchResult() {
        PatternMatchResult match = new PatternMatchResult(patternSerialisedName, patternDisplayName, location, matchingText,
                confidence.id, ResultStatus.values()[status], ResultStatusReason.values()[statusReason], customStatusReason);
        match.setSurroundingText(surroundingText);
        match.setMatchingTextDigest(new HashDigest(matchingTextDigest));
        return new MatchStored(match);

    }

    public String getPatternSerialisedName() {
        return patternSerialisedName;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public int getLocation() {
        return location;
    }

    public String getMatchingText() {
        return matchingText;
    }

    public String getSurroundingText() {
        return surroundingText;
    }

    public WebConfidenceLevel getConfidence() {
        return confidence;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusReason() {
        return statusReason;
    }

    public String getCustomStatusReason() {
        return customStatusReason;
    }

    public String getMatchingTextDigest() {
        return matchingTextDigest;
    }

    /**
     * Combines the same three fields equals compares, with multiplier 11. Example: null name,
     * location 5, status 1 gives 7 → 77 → 852 → 9373.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.patternSerialisedName);
        hash = 11 * hash + this.location;
        hash = 11 * hash + this.status;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Match other = (Match) obj;
        if (this.location != other.location) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        if (!Objects.equals(this.patternSerialisedName, other.patternSerialisedName)) {
            return false;
        }
        return true;
    }

}
