package com.zenrelix.ascema.domainmodelpublic;

/**
 * Why a match has its status. Stored and sent as ordinals, so constants are only ever added at
 * the end; CUSTOM means the free text reason given alongside applies.
 */
public enum ResultStatusReason {
    NONE,
    PROCESSED,
    ALERTED_AUTO,
    REDACTED,
    FALSE_MATCH,
    ALLOWED,
    NOT_REDACTED,
    DEVICE_REMOVED,
    QUARANTINED,
    DELETED_FROM_QUARANTINE,
    REVERTED_FROM_QUARANTINE,
    /**
     * The last ordinal is 11; a new reason takes 12, never a slot in between.
     */
    CUSTOM
}
