/*
 * Persists one pattern match from a search result as a JPA mapped superclass, copying any
 * IPatternMatchResult into flat, length-bounded columns. Text is cut to fixed widths, the
 * confidence, status and status-reason enums are kept as ordinals, and the matching-text digest is
 * kept as its hash string; the getters rebuild the enum and digest objects on every call. After
 * construction only the review fields (status, custom reason, status reason, change time) have
 * setters, and they are kept out of optimistic locking. Equality and hashing use pattern name,
 * display name and location, while both compareTo methods and isIdenticalApartFromDates use wider
 * field sets.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.OptimisticLock;

@MappedSuperclass
public class BaseMatchStored implements Serializable, IPatternMatchResult, Comparable<BaseMatchStored> {

    private static final long serialVersionUID = 42L;

    /**
     * Ids come from a database sequence with an allocation size of 5, so the provider reserves
     * five ids per sequence call and gaps between stored ids are normal.
     */
    @Id
    @SequenceGenerator(name = "match_id_sequence", sequenceName = "match_id_sequence", initialValue = 1, allocationSize = 5)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "match_id_sequence")
    private Long id;

    /**
     * Neither constructor sets this link; it stays null until setSearchResultStoredId is called.
     */
    private Long searchResultStoredId;
    private final String patternName;
    private final String patternDisplayName;
    private final String decoratedPatternDisplayName;
    private final int location;
    private final String matchingText;
    private String matchingTextDigestStr;
    private final String surroundingText;
    /**
     * Index into Confidence.values(); the same scheme is used for status and resultStatusReason,
     * so reordering or inserting enum constants changes what already stored rows mean.
     */
    private final int confidence;

    /**
     * Hibernate does not bump the entity version when this or the other excluded fields change, so
     * status edits do not cause optimistic-lock conflicts with other updates.
     */
    @OptimisticLock(excluded = true)
    private int status;
    @OptimisticLock(excluded = true)
    private String customStatusReason;
    @OptimisticLock(excluded = true)
    private int resultStatusReason;
    @OptimisticLock(excluded = true)
    private Instant lastStatusChange;

    /**
     * The source must supply a non-null digest, status and status reason, or this constructor
     * throws a NullPointerException; null text fields pass through truncate as null.
     */
    public BaseMatchStored(IPatternMatchResult pm) {

        // Widths are fixed per column: for example, a 1,100-character matching text keeps its
        // first 1,024 characters and a 300-character custom reason keeps 255.
        patternName = StringUtils.truncate(pm.getName(), 1700);

        patternDisplayName = StringUtils.truncate(pm.getDisplayName(), 1024);

        decoratedPatternDisplayName = StringUtils.truncate(pm.getDecoratedPatternDisplayName(), 1024);

        location = pm.getLocation();

        matchingText = StringUtils.truncate(pm.getMatchingText(), 1024);

        confidence = pm.getConfidenceOrdinal();

        surroundingText = StringUtils.truncate(pm.getSurroundingText(), 2048);

        matchingTextDigestStr = pm.getMatchingTextDigest().hash();

        status = pm.getStatus().ordinal();

        customStatusReason = StringUtils.truncate(pm.getCustomStatusReason(), 255);

        resultStatusReason = pm.getResultStatusReason().ordinal();

        lastStatusChange = pm.getLastStatusChange();
    }

    /**
     * No-arg constructor for the persistence provider; the final fields get empty values here, and
     * the digest string is empty, so hasMatchingTextDigest returns false.
     */
    public BaseMatchStored() {
        patternName = "";
        patternDisplayName = "";
        decoratedPatternDisplayName = "";
        location = 0;
        matchingText = "";
        confidence = 0;
        surroundingText = "";
        matchingTextDigestStr = "";
        status = 0;
        customStatusReason = "";
        resultStatusReason = 0;
        lastStatusChange = null;
    }

    public Long getId() {
        return id;
    }

    public Long getSearchResultStoredId() {
        return searchResultStoredId;
    }

    public void setSearchResultStoredId(Long searchResultStoredId) {
        this.searchResultStoredId = searchResultStoredId;
    }

    public String getPatternName() {
        return patternName;
    }

    @Override
    public String getName() {
        return patternName;
    }

    @Override
    public String getDisplayName() {
        return patternDisplayName;
    }

    @Override
    public int getLocation() {
        return location;
    }

    @Override
    public String getMatchingText() {
        return matchingText;
    }

    @Override
    public HashDigest getMatchingTextDigest() {
        // A new HashDigest is built on every call, so callers get no shared instance and an empty
        // stored string yields a digest wrapping the empty string.
        return new HashDigest(matchingTextDigestStr);
    }

    public void setMatchingTextDigest(HashDigest matchingTextDigest) {
        matchingTextDigestStr = matchingTextDigest.hash();
    }

    public String getMatchingTextDigestStr() {
        return matchingTextDigestStr;
    }

    public void setMatchingTextDigestStr(String matchingTextDigestStr) {
        this.matchingTextDigestStr = matchingTextDigestStr;
    }

    /**
     * Null and empty both count as absent; compareTo(PatternMatchResult) uses the same test before
     * comparing digests.
     */
    public boolean hasMatchingTextDigest() {
        return matchingTextDigestStr != null && !matchingTextDigestStr.isEmpty();
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public Confidence getConfidence() {
        // An ordinal outside the enum's range, for example 5 when Confidence has fewer constants,
        // throws ArrayIndexOutOfBoundsException here.
        return Confidence.values()[confidence];
    }

    @Override
    public int getConfidenceOrdinal() {
        return confidence;
    }

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.values()[status];
    }

    public void setStatus(ResultStatus status) {
        this.status = status.ordinal();
        // Every status change through this setter stamps the current time, even when the new
        // status equals the old one.
        lastStatusChange = Instant.now();
    }

    /**
     * Sets the status with an explicit change date, for use from unit tests.
     *
     */
    public void setStatusFromUnitTest(ResultStatus status, Instant date) {
        // Unlike setStatus, the caller chooses the change time, so tests can build matches with
        // fixed dates.
        this.status = status.ordinal();
        lastStatusChange = date;
    }

    @Override
    public String getCustomStatusReason() {
        return customStatusReason;
    }

    public void setCustomStatusReason(String customStatusReason) {
        this.customStatusReason = customStatusReason;
    }

    @Override
    public ResultStatusReason getResultStatusReason() {
        return ResultStatusReason.values()[resultStatusReason];
    }

    public void setResultStatusReason(ResultStatusReason resultStatusReason) {
        this.resultStatusReason = resultStatusReason.ordinal();
    }

    public boolean isSamePatternAndLocation(BaseMatchStored other) {
        return this.patternName.equals(other.patternName)
            && this.location == other.location;
    }

    /**
     * Compares the stored fields without taking the status change date into
     * account.
     *
     * @param other
     * @return true if the matches only differ in their dates
     */
    public boolean isIdenticalApartFromDates(BaseMatchStored other) {
        // Besides lastStatusChange, this also ignores matching text, digest, display names, custom
        // status reason, id and searchResultStoredId.
        return this.isSamePatternAndLocation(other)
            && this.confidence == other.confidence
            && this.status == other.status
            && this.resultStatusReason == other.resultStatusReason
            && this.surroundingText.equals(other.surroundingText);
    }

    @Override
    public Instant getLastStatusChange() {
        return lastStatusChange;
    }

    @Override
    public String getSurroundingText() {
        return surroundingText;
    }

    @Override
    public String getDecoratedPatternDisplayName() {
        return decoratedPatternDisplayName;
    }

    /**
     * Builds a one-line summary that counts identical display keys; a null or empty collection
     * gives the empty string.
     */
    public static String getPatternMatchesAsDisplayString(Collection<MatchStored> patternMatches) {
        if (patternMatches == null || patternMatches.isEmpty()) {
            return "";
        }
        Map<String, Integer> count = new HashMap<>();
        for (MatchStored res : patternMatches) {

            // The key includes the id, so two matches are counted together only if display name,
            // confidence and id all agree.
            String display = res.getPatternDisplayName() + " : Confidence " + res.getConfidence() + " id : " + res.getId();

            Integer i;
            i = count.get(display);
            if (null == i) {
                i = 1;
            } else {
                i++;
            }
            count.put(display, i);
        }
        StringBuilder ret;
        // The plural header depends on the collection size, not on the number of distinct keys, so
        // two matches sharing one key still print "Patterns: ".
        if (patternMatches.size() > 1) {
            ret = new StringBuilder("Patterns: ");
        } else {
            ret = new StringBuilder("Pattern: ");
        }
        // HashMap iteration order is unspecified, so the order of keys in the output can vary
        // between runs.
        for (Map.Entry<String, Integer> s : count.entrySet()) {
            ret.append(s.getKey());
            Integer c = s.getValue();
            if (c > 1) {
                // Only repeated keys get a count and a trailing tab: two matches with key K and
                // one with key L give "Patterns: K(2)\t" then "L" in either order; a key seen once
                // is appended with nothing after it.
                ret.append("(").append(c).append(")").append('\t');
            }
        }

        return ret.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal matches always hash alike.
        int hash = 7;
        hash = 11 * hash + Objects.hashCode(this.patternName);
        hash = 11 * hash + Objects.hashCode(this.patternDisplayName);
        hash = 11 * hash + this.location;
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
        // The exact-class check means a subclass instance never equals an instance of another
        // subclass even when all compared fields agree.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseMatchStored other = (BaseMatchStored) obj;
        if (this.location != other.location) {
            return false;
        }
        if (!Objects.equals(this.patternName, other.patternName)) {
            return false;
        }
        if (!Objects.equals(this.patternDisplayName, other.patternDisplayName)) {
            return false;
        }
        return true;
    }

    /**
     * Not an override: orders against a PatternMatchResult by pattern name, then confidence
     * ordinal, then location.
     */
    public int compareTo(PatternMatchResult o) {
        int ret = this.patternName.compareTo(o.getName());
        if (ret != 0) {
            return ret;
        }
        ret = Integer.compare(confidence, o.getConfidenceOrdinal());
        if (ret != 0) {
            return ret;
        }

        ret = Integer.compare(this.location, o.getLocation());
        if (ret != 0) {
            return ret;
        }

        //if both digests are present, compare them
        if (o.hasMatchingTextDigest() && matchingTextDigestStr != null && !matchingTextDigestStr.isEmpty()) {
            return matchingTextDigestStr.compareTo(o.getMatchingTextDigest().hash());
        }

        return ret;
    }

    @Override
    public int compareTo(BaseMatchStored o) {
        // Orders by pattern name, confidence, location, surrounding text, status and status
        // reason; display name is not compared, so a sorted set treats matches differing only
        // there as the same, though equals keeps them apart.
        int ret = this.patternName.compareTo(o.patternName);
        if (ret != 0) {
            return ret;
        }
        ret = Integer.compare(confidence, o.confidence);
        if (ret != 0) {
            return ret;
        }

        ret = Integer.compare(this.location, o.location);
        if (ret != 0) {
            return ret;
        }

        ret = this.surroundingText.compareTo(o.surroundingText);
        if (ret != 0) {
            return ret;
        }
        ret = Integer.compare(status, o.status);
        if (ret != 0) {
            return ret;
        }

        ret = Integer.compare(resultStatusReason, o.resultStatusReason);

        return ret;
    }

    @Override
    public String toString() {
        return "BaseMatchStored{"
            + "id=" + id
            + ", searchResultStoredId=" + searchResultStoredId
            + ", patternName=" + patternName
            + ", patternDisplayName=" + patternDisplayName
            + ", location=" + location
            + ", matchingText=" + matchingText
            + ", matchingTextDigest=" + matchingTextDigestStr
            + ", surroundingText=" + surroundingText
            + ", confidence=" + confidence
            + ", status=" + status
            + ", customStatusReason=" + customStatusReason
            + ", resultStatusReason=" + resultStatusReason
            + ", lastStatusChange=" + lastStatusChange
            + '}';
    }

}
