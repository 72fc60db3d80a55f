package com.zenrelix.ascema.patternmatching.internal;

/**
 * Helpers for building regular expressions.
 */
public final class RegexHelpers {

    /**
     * Characters escaped with a backslash so they match themselves; '*' and '?' are handled before
     * this check.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\.[]{}()+-^$|";

    private RegexHelpers() {
    }

    /**
     * Turns a glob into a regex matching the whole string: '*' is any run of characters, '?' any
     * one character, every other character stands for itself. Example: "*.exe" gives ".*\.exe".
     */
    public static String createRegexFromGlob(String glob) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                ret.append(".*");
            } else if (c == '?') {
                ret.append('.');
            } else if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                ret.append('\\').append(c);
            } else {
                ret.append(c);
            }
        }
        // No anchors are added; the whole-string match relies on the caller using matches(), as
        // reusableMatches does.
        return ret.toString();
    }
}
