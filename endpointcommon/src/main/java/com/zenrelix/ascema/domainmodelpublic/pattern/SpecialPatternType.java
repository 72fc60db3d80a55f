package com.zenrelix.ascema.domainmodelpublic.pattern;

/**
 * The kind of a user-made pattern; built-in patterns are NONE. Saved patterns and exports hold
 * the ordinal, so constants are only ever added at the end.
 */
public enum SpecialPatternType {
    /**
     * NONE is ordinal 0 and PASSWORD is 10, so the next kind takes 11.
     */
    NONE,
    KEYWORD,
    COMPLEX,
    SIMILAR_FILE,
    LISTKEYWORD,
    REGEX,
    FILENAME,
    METADATA,
    MIPS_LABEL,
    SPECIFIC_EMAILS,
    PASSWORD
}
