/*
 * Checks that byte counts use the largest binary unit in which the value is at least one and show
 * it with one decimal, while plain bytes show none.
 */
package com.zenrelix.ascema.endpointcommon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitFormatterTest {

    @Test
    void bytesGoIntoTheLargestBinaryUnitWithOneDecimal() {
        assertEquals("0 B", UnitFormatter.toHumanReadableBinaryPrefixes(0));
        // 1023 stays in bytes; 1024 is the first value that moves up a unit.
        assertEquals("1023 B", UnitFormatter.toHumanReadableBinaryPrefixes(1023));
        assertEquals("1.0 KiB", UnitFormatter.toHumanReadableBinaryPrefixes(1024));
        assertEquals("1.5 KiB", UnitFormatter.toHumanReadableBinaryPrefixes(1536));
        assertEquals("3.0 GiB", UnitFormatter.toHumanReadableBinaryPrefixes(3L * 1024 * 1024 * 1024));
        // Long.MAX_VALUE is just under 2^63 bytes, or 8 × 2^60, so it rounds to 8.0 EiB.
        assertEquals("8.0 EiB", UnitFormatter.toHumanReadableBinaryPrefixes(Long.MAX_VALUE));
    }
}
