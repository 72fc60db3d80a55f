package com.zenrelix.ascema.domainmodelpublic.pattern;

/**
 * Prefixes of serialised pattern names. toString gives the prefix as it stands in a name, e.g.
 * "&lt;METADATA&gt;Author;creator##smith"; built-in patterns are named by the prefix alone.
 */
public enum BuiltInPatternNames {
    // patterns the user makes; the rest of their name carries their settings
    KEYWORD,
    LISTKEYWORD,
    REGEX,
    FILENAME,
    METADATA,
    MIP_LABEL,
    SPECIFIC_EMAILS,
    PASSWORD,
    SIMILAR_FILE,
    CLASSIFICATION,
    // always matches; the left side of a NOT compound
    TRUE,
    // built-in patterns
    CREDIT_CARD,
    IBAN,
    EMAIL_ADDRESS,
    BITCOIN_ADDRESS,
    AWS_ACCESS_KEY,
    GTIN,
    US_SSN,
    UK_NINO,
    AU_TFN,
    AU_ABN,
    ICD_9_CM,
    ICD_10_CM,
    ICD_11;

    @Override
    public String toString() {
        // Wraps the constant name in angle brackets, e.g. IBAN gives "<IBAN>". Stored names start
        // with this text, so changing it changes how they read.
        return "<" + name() + ">";
    }
}
