package com.zenrelix.ascema.managerdomain.dto;

/**
 * How result data points are grouped at the top level of the results tree.
 * <br>
 * Requests carry the grouping as the ordinal of these constants, so the order must not change.
 */
public enum GroupBy {
    USER,
    DEVICE,
    FILE,
    PATTERN,
    NAMED_AREA,
    /**
     * Add new groupings after this one so that existing ordinals keep their meaning.
     */
    REPO_PATH
}
