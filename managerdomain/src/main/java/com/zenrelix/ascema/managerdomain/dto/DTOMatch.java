package com.zenrelix.ascema.managerdomain.dto;

/**
 * Light form of a stored match, built by a JPQL constructor expression; the constructor argument
 * order is the order the queries use. Confidence and status are held as ordinals.
 */
public class DTOMatch {

    private final Long id;
    private final String patternDisplayName;
    private final String decoratedPatternDisplayName;
    /**
     * Reordering the Confidence or ResultStatus constants changes what these numbers mean.
     */
    private final int confidence;
    private final int status;

    /**
     * Confidence and status are primitive ints, so the query must not select null for either. The
     * id is a Long and may be null.
     */
    public DTOMatch(Long id, String patternDisplayName, String decoratedPatternDisplayName,
            int confidence, int status) {
        this.id = id;
        this.patternDisplayName = patternDisplayName;
        this.decoratedPatternDisplayName = decoratedPatternDisplayName;
        this.confidence = confidence;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public String getDecoratedPatternDisplayName() {
        return decoratedPatternDisplayName;
    }

    /**
     * @return the ordinal of the match's Confidence
     */
    public int getConfidence() {
        return confidence;
    }

    /**
     * @return the ordinal of the match's ResultStatus
     */
    public int getStatus() {
        return status;
    }
}
