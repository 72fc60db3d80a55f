package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

/**
 * The delay before a deferred action runs: a number of minutes, hours, days or weeks.
 */
public class DeferredTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private DeferredTimeUnit unit;
    /**
     * Not checked here. Zero makes the action due at once, and a negative value gives a due time
     * in the past.
     */
    private int value;

    /**
     * Needed for JSON reading.
     */
    private DeferredTime() {
    }

    public DeferredTime(DeferredTimeUnit unit, int value) {
        this.unit = unit;
        this.value = value;
    }

    public DeferredTimeUnit getUnit() {
        return unit;
    }

    public int getValue() {
        return value;
    }

    /**
     * When an action deferred now falls due. Example: 2 WEEKS from now is now plus 14 days.
     */
    public Instant toDateDueFromNow() {
        // Measured from the moment of the call, so each call gives a later time.
        return Instant.now().plus(toDuration());
    }

    private Duration toDuration() {
        switch (unit) {
            case MINUTES:
                return Duration.ofMinutes(value);
            case HOURS:
                return Duration.ofHours(value);
            case DAYS:
                return Duration.ofDays(value);
            case WEEKS:
                // 7L keeps the product in long. An int product would wrap for values above
                // 306,783,378 weeks.
                return Duration.ofDays(7L * value);
            default:
                // Reached only by a constant with no case here. A null unit throws
                // NullPointerException at the switch before this point.
                throw new IllegalStateException("Unknown unit " + unit);
        }
    }
}
