/*
 * Wraps one instant read from a date in the service desk JSON, given either as an object with
 * "epochMillis" and "iso8601" or as bare text. Instant.MIN marks a date that is unknown.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.types;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public class SDDates {
    /**
     * Needs milliseconds and a colon-free offset, for example 2021-03-04T05:06:07.890+0100. Other
     * text makes OffsetDateTime.parse throw DateTimeParseException.
     */
    private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private final Instant instant;

    public SDDates() {
        this.instant = Instant.MIN;
    }

    public SDDates(JSONObject obj) {
        final long epochMillis = obj.optLong("epochMillis");
        // A positive epochMillis wins. Zero, which optLong also gives for a missing key, falls
        // through to the iso8601 text.
        if (epochMillis > 0) {
            this.instant = Instant.ofEpochMilli(epochMillis);
        } else {
            String iso8601 = obj.optString("iso8601");
            if (iso8601 == null || iso8601.isEmpty()) {
                this.instant = Instant.MIN;
            } else {
                final OffsetDateTime ld = OffsetDateTime.parse(iso8601, formatter);
                this.instant = Instant.from(ld);
            }
        }
    }

    /**
     * This constructor has no fallback, so empty or badly formed text throws.
     */
    public SDDates(String createStr) {
        final OffsetDateTime ld = OffsetDateTime.parse(createStr, formatter);
        this.instant = Instant.from(ld);
    }

    /**
     * @return the instant
     */
    public Instant getInstant() {
        return instant;
    }
}
