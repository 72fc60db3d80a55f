/*
 * Compiles a regex once, preferring the RE2 engine and using java.util.regex only when RE2 rejects
 * the syntax, then answers whole-string match checks on whichever engine accepted it. Instances
 * come from the two static factories, which differ only in case sensitivity. A string rejected by
 * both engines surfaces as RegexPatternInvalidException.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

/**
 * Helps to wrap instances of RE2 (com.google.re2j.Pattern ) pattern
 * and Oracle (java.util.regex.Pattern)
 * As RE2 will throw on some patterns, the Java Pattern is used as a fallback
 */
public class RegexWrapper {
    private static final System.Logger LOG = System.getLogger(
            RegexWrapper.class.getName());

    /**
     * Set when RE2 accepts the regex; after construction at most one of the two patterns is
     * non-null, and reusableMatches tries this one first.
     */
    private Pattern fastPattern = null;
    private java.util.regex.Pattern pattern = null;
    private final String regex;

    public static RegexWrapper buildCaseInsensitive(String regexString)
            throws RegexPatternInvalidException {
        return new RegexWrapper(regexString, true);
    }

    public static RegexWrapper buildCaseSensitive(String regexString)
            throws RegexPatternInvalidException {
        return new RegexWrapper(regexString, false);
    }

    /**
     * Constructs a Wrapper by trying RE2 first followed by a Java Pattern
     */
    private RegexWrapper(String regexString,
            boolean caseInsensitive)
            throws RegexPatternInvalidException {

        regex = regexString;

        try {
            if (caseInsensitive) {
                fastPattern = Pattern.compile(regexString, Pattern.CASE_INSENSITIVE);
            } else {
                fastPattern = Pattern.compile(regexString);
            }
        } catch (PatternSyntaxException ex) { // rescue with Java Pattern class
            try {
                if (caseInsensitive) {
                    pattern = java.util.regex.Pattern.compile(regexString, 
                        java.util.regex.Pattern.CASE_INSENSITIVE);
                } else {
                    pattern = java.util.regex.Pattern.compile(regexString);
                }
                fastPattern = null;

            } catch (java.util.regex.PatternSyntaxException ex2) {
                throw new RegexPatternInvalidException(ex2.getMessage());
            }

        }

    }

    /**
     * Tests the whole string with matches(), not a substring search, so the regex must describe
     * the entire name; with neither pattern set it logs a warning and returns false.
     */
    public boolean reusableMatches(String filename) {
        if(fastPattern != null){
            return fastPattern.matcher(filename).matches();
        }else if (pattern != null){
            return pattern.matcher(filename).matches();
        }
        LOG.log(System.Logger.Level.WARNING, "using regexwrapper that has failed {0}", regex);
        return false;
    }

}
