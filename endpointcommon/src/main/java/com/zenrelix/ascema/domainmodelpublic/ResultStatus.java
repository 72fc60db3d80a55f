package com.zenrelix.ascema.domainmodelpublic;

/**
 * Where a match stands in its review. Stored and sent as ordinals (FOUND must stay 0, queries
 * test status=0), so constants are only ever added at the end.
 */
public enum ResultStatus {
    /**
     * Ordinal 0, the value stored queries test for; it must stay first.
     */
    FOUND,
    ALERTED,
    RESOLVED_BY_USER,
    CONFIRMED_RESOLVED,
    QUARANTINED
}
