package com.zenrelix.ascema.domainmodelpublic;

import java.time.Instant;

/**
 * Read view of one pattern match, shared by the match sent from an agent and the stored match.
 */
public interface IPatternMatchResult {

    String getName();

    String getDisplayName();

    String getDecoratedPatternDisplayName();

    int getLocation();

    String getMatchingText();

    HashDigest getMatchingTextDigest();

    String getSurroundingText();

    Confidence getConfidence();

    /**
     * The ordinal of getConfidence(), the form callers store and compare; its value depends on the
     * order of the Confidence constants.
     */
    int getConfidenceOrdinal();

    ResultStatus getStatus();

    ResultStatusReason getResultStatusReason();

    String getCustomStatusReason();

    Instant getLastStatusChange();
}
