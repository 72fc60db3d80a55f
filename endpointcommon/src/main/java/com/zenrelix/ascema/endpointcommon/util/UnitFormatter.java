package com.zenrelix.ascema.endpointcommon.util;

import java.util.Locale;

/**
 * Formats quantities for people to read.
 */
public final class UnitFormatter {

    private static final String[] BINARY_PREFIXES = {"KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private UnitFormatter() {
    }

    /**
     * A byte count in the largest binary unit (powers of 1024) that keeps the number at 1 or
     * more, with one decimal: 512 gives "512 B", 1536 gives "1.5 KiB", 3221225472 gives
     * "3.0 GiB". Negative counts are given in bytes.
     */
    public static String toHumanReadableBinaryPrefixes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        // This starts at -1 so that the first division lands on KiB at index 0.
        int unit = -1;
        // The bound on unit stops the loop at EiB. A long's maximum is just under 8 EiB, so that
        // unit is always enough.
        while (value >= 1024 && unit < BINARY_PREFIXES.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, BINARY_PREFIXES[unit]);
    }
}
