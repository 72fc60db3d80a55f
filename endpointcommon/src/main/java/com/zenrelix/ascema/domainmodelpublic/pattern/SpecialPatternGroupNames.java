package com.zenrelix.ascema.domainmodelpublic.pattern;

/**
 * Group codes that stand in a pattern's country code for patterns that belong to no country.
 */
public final class SpecialPatternGroupNames {

    /**
     * These strings are returned by getCountryCode in place of a country code, so the text itself
     * identifies the group.
     */
    public static final String GLOBAL = "GLOBAL";
    public static final String CUSTOM = "CUSTOM";
    public static final String CRYPTO = "CRYPTO";
    public static final String CREDENTIALS = "CREDENTIALS";
    public static final String GTIN = "GTIN";
    public static final String ICD = "ICD";

    private SpecialPatternGroupNames() {
    }
}
