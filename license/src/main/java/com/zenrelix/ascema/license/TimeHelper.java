package com.zenrelix.ascema.license;

import java.time.Instant;
import java.util.Date;

/**
 * The string form of the licence's dates: an ISO-8601 instant in UTC.
 */
public class TimeHelper {

    public static String dateToString(Date date) {
        return date.toInstant().toString();
    }

    public static String nowToString() {
        return Instant.now().toString();
    }

    /**
     * Reads the form dateToString writes. Text that is not an ISO-8601 instant throws
     * DateTimeParseException.
     */
    public static Date stringToDate(String text) {
        return Date.from(Instant.parse(text));
    }
}
