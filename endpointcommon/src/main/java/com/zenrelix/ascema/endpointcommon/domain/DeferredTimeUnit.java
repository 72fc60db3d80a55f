package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Unit of the delay before a deferred action runs; the delay is a count of these.
 */
public enum DeferredTimeUnit {
    /**
     * Each constant needs a case in DeferredTime.toDuration; without one, that method throws
     * IllegalStateException.
     */
    MINUTES,
    HOURS,
    DAYS,
    WEEKS
}
