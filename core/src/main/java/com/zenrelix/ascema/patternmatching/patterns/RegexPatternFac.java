package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;

public class RegexPatternFac {

    static final String TYPE_SEPARATOR = "##";
    
    /**
     * Use Full text pattern if any of the following keywords are contained in the regex
     * 
     * @param nameOrRegex
     * @return 
     */
    public static boolean mustUseFullText(String nameOrRegex) {
        // These constructs refer to whitespace, input boundaries or multiline mode, which cannot
        // work on single tokens, so such a regex needs the full text; "?m" is a plain substring
        // test and also fires on, for example, "a?m".
        return (nameOrRegex.contains("\\s") ||
                nameOrRegex.contains("\\A") ||
                nameOrRegex.contains("\\G") ||
                nameOrRegex.contains("\\z") ||
                nameOrRegex.contains("\\Z") ||
                nameOrRegex.contains("?m"));
    }

    /**
     * Checks in the same order as mustUseFullText and returns the first construct found, "unknown"
     * if none.
     */
    public static String getMustUseFullTextReason(String nameOrRegex) {
        if(nameOrRegex.contains("\\s")) {
            return "\\s";
        }
        else if(nameOrRegex.contains("\\A")) {
            return "\\A";
        }
        else if(nameOrRegex.contains("\\G")) {
            return "\\G";
        }
        else if(nameOrRegex.contains("\\z")) {
            return "\\z";
        }
        else if(nameOrRegex.contains("\\Z")) {
            return "\\Z";
        }
        else if(nameOrRegex.contains("?m")) {
            return "?m";
        }
        else {
            return "unknown";
        }
    }

    /**
     * Get the display pattern for the specified displayName and regex.
     * @param usePerToken Whether the regex is matched word by word rather than on the full text
     * @param displayName The pattern's display name, for example "Credit Card Name"
     * @param regex The regular expression which the user specified
     * @return A runtime instance of a pattern
     * @throws RegexPatternInvalidException If the regex is invalid
     */
    public static IDisplayPattern getDisplayPattern(boolean usePerToken, String displayName, String regex) throws RegexPatternInvalidException {

        if(usePerToken) {
            return new RegexPatternPerToken(displayName, regex);
        }
        else {
            return new RegexPatternFullText(displayName, regex);
        }

    }

    /**
     * Get the display pattern for the specified displayName and regex.
     * @param displayName The pattern's display name, for example "Credit Card Name"
     * @param regex The regular expression which the user specified
     * @return A runtime instance of a pattern
     * @throws RegexPatternInvalidException If the regex is invalid
     */
    public static IDisplayPattern getDisplayPatternDeprecated(String displayName, String regex) throws RegexPatternInvalidException {
        // Chooses the matching mode from keywords instead of an explicit flag.
        if(mustUseFullText(regex)) {
            return new RegexPatternFullText(displayName, regex);
        }
        else {
            return new RegexPatternPerToken(displayName, regex);
        }
    }

    /**
     * Get the display pattern for the specified regex name.
     * Support names: either "per token = true ## ..." or just the regex, with keyword detection.
     * @param name The pattern's name
     * @return A runtime instance of a pattern
     * @throws RegexPatternInvalidException If the regex is invalid
     */
    public static IDisplayPattern getDisplayPattern(String name) throws RegexPatternInvalidException {
        // Expects "true##displayName;regex" or "false##...", as built by the getName of each regex
        // class; the first "##" is the split point, so a regex containing "##" without a prefix is
        // misread as prefixed.
        int index = name.indexOf(TYPE_SEPARATOR);
        
        if(index == -1) {
            // no type prefix, detect by keywords
            if(mustUseFullText(name)) {
                return RegexPatternFullText.fromName(name);
            }
            else {
                return RegexPatternPerToken.fromName(name);
            }
        }
        else {
            String booleanValue = name.substring(0, index);
            String rest = name.substring(index + TYPE_SEPARATOR.length());
            // Any prefix other than "true", ignoring case, selects full-text matching.
            if("true".equalsIgnoreCase(booleanValue)) {
                return RegexPatternPerToken.fromName(rest);
            }
            else { // false by default
                return RegexPatternFullText.fromName(rest);
            }
        }
    }

    /**
     * Get the display pattern for the specified regex name.
     * Support names: either "per token = true ## ..." or just the regex, with keyword detection.
     * @param name The pattern's name
     * @return A runtime instance of a pattern
     * @throws RegexPatternInvalidException If the regex is invalid
     */
    public static StatelessPatternBase fromName(String name) throws RegexPatternInvalidException {
        // Same parsing as getDisplayPattern(String), but returns the concrete base type.
        int index = name.indexOf(TYPE_SEPARATOR);
        
        if(index == -1) {
            // no type prefix, detect by keywords
            if(mustUseFullText(name)) {
                return RegexPatternFullText.fromName(name);
            }
            else {
                return RegexPatternPerToken.fromName(name);
            }
        }
        else {
            String booleanValue = name.substring(0, index);
            String rest = name.substring(index + TYPE_SEPARATOR.length());
            if("true".equalsIgnoreCase(booleanValue)) {
                return RegexPatternPerToken.fromName(rest);
            }
            else { // false by default
                return RegexPatternFullText.fromName(rest);
            }
        }
    }
}
