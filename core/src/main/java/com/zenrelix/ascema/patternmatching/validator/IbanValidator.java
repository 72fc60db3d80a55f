/*
 * Checks an IBAN candidate in three steps, each of which can reject it: the overall form, the
 * length LENGTHS gives for its country code, then the mod-97 check on the rearranged number.
 */
package com.zenrelix.ascema.patternmatching.validator;

import com.zenrelix.ascema.patternmatching.internal.IValidator;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;

/**
 * An IBAN: a known country code, the length that country uses, and the ISO 13616 check (the
 * number read with its first four characters moved to the end and letters as 10..35 leaves 1
 * when divided by 97). Spaces are ignored and case does not matter.
 */
public class IbanValidator implements IValidator {

    private static final long serialVersionUID = 1L;

    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    /**
     * Country code to full IBAN length, counting the code and check digits; a code not listed
     * fails whatever its digits.
     */
    private static final Map<String, Integer> LENGTHS = Map.ofEntries(
            Map.entry("AD", 24), Map.entry("AE", 23), Map.entry("AL", 28), Map.entry("AT", 20),
            Map.entry("AZ", 28), Map.entry("BA", 20), Map.entry("BE", 16), Map.entry("BG", 22),
            Map.entry("BH", 22), Map.entry("BR", 29), Map.entry("BY", 28), Map.entry("CH", 21),
            Map.entry("CR", 22), Map.entry("CY", 28), Map.entry("CZ", 24), Map.entry("DE", 22),
            Map.entry("DK", 18), Map.entry("DO", 28), Map.entry("EE", 20), Map.entry("EG", 29),
            Map.entry("ES", 24), Map.entry("FI", 18), Map.entry("FO", 18), Map.entry("FR", 27),
            Map.entry("GB", 22), Map.entry("GE", 22), Map.entry("GI", 23), Map.entry("GL", 18),
            Map.entry("GR", 27), Map.entry("GT", 28), Map.entry("HR", 21), Map.entry("HU", 28),
            Map.entry("IE", 22), Map.entry("IL", 23), Map.entry("IQ", 23), Map.entry("IS", 26),
            Map.entry("IT", 27), Map.entry("JO", 30), Map.entry("KW", 30), Map.entry("KZ", 20),
            Map.entry("LB", 28), Map.entry("LC", 32), Map.entry("LI", 21), Map.entry("LT", 20),
            Map.entry("LU", 20), Map.entry("LV", 21), Map.entry("MC", 27), Map.entry("MD", 24),
            Map.entry("ME", 22), Map.entry("MK", 19), Map.entry("MR", 27), Map.entry("MT", 31),
            Map.entry("MU", 30), Map.entry("NL", 18), Map.entry("NO", 15), Map.entry("PK", 24),
            Map.entry("PL", 28), Map.entry("PS", 29), Map.entry("PT", 25), Map.entry("QA", 29),
            Map.entry("RO", 24), Map.entry("RS", 22), Map.entry("SA", 24), Map.entry("SC", 31),
            Map.entry("SE", 24), Map.entry("SI", 19), Map.entry("SK", 24), Map.entry("SM", 27),
            Map.entry("TN", 24), Map.entry("TR", 26), Map.entry("UA", 29), Map.entry("VA", 22),
            Map.entry("VG", 24), Map.entry("XK", 20));

    @Override
    public boolean isValid(String candidate) {
        // Only spaces are removed, so dashes or other separators fail the form check; Locale.ROOT
        // keeps upper-casing the same whatever the default locale.
        String iban = candidate.replace(" ", "").toUpperCase(Locale.ROOT);
        // Two letters, two check digits, then at least one letter or digit, which also guarantees
        // the four characters taken below.
        if (!iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]+")) {
            return false;
        }
        Integer len = LENGTHS.get(iban.substring(0, 2));
        // The null test comes first because comparing a null Integer with an int would throw on
        // unboxing.
        if (len == null || len != iban.length()) {
            return false;
        }
        String moved = iban.substring(4) + iban.substring(0, 4);
        StringBuilder number = new StringBuilder();
        for (char c : moved.toCharArray()) {
            // Radix 36 maps digits to 0..9 and letters to 10..35, so "GB82" at the end appends
            // "161182"; each letter adds two digits, which is why the number is a BigInteger and
            // not a long.
            number.append(Character.digit(c, 36));
        }
        return new BigInteger(number.toString()).mod(NINETY_SEVEN).intValue() == 1;
    }
}
