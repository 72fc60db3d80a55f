package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a password policy into a PasswordPattern: a regex of look-aheads, one per character
 * class the policy asks for, followed by at least minChars non-space characters. Example: 8
 * characters with an upper case letter and a digit give "(?=.*\p{Lu})(?=.*\d)\S{8,}".
 */
public class PasswordPatternBuilder {

    private String displayName;
    private int minChars;
    private boolean mustHaveUppercase;
    private boolean mustHaveLowercase;
    private boolean mustHaveDigit;
    private boolean mustHaveAnyPunctuation;
    private String specificPunctuation;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public void setMustHaveUppercase(boolean mustHaveUppercase) {
        this.mustHaveUppercase = mustHaveUppercase;
    }

    public void setMustHaveLowercase(boolean mustHaveLowercase) {
        this.mustHaveLowercase = mustHaveLowercase;
    }

    public void setMustHaveDigit(boolean mustHaveDigit) {
        this.mustHaveDigit = mustHaveDigit;
    }

    public void setMustHaveAnyPunctuation(boolean mustHaveAnyPunctuation) {
        this.mustHaveAnyPunctuation = mustHaveAnyPunctuation;
    }

    /**
     * When set, one of these characters is required instead of any punctuation.
     */
    public void setSpecificPunctuation(String specificPunctuation) {
        this.specificPunctuation = specificPunctuation;
    }

    public PasswordPattern generateNewPattern() throws RegexPatternInvalidException {
        // Empty context words make build fall back to the default password context words.
        return PasswordPattern.build(PatternContextWords.empty(), generateDisplayName(), generateRegex());
    }

    String generateRegex() {
        StringBuilder regex = new StringBuilder();
        if (mustHaveUppercase) {
            // Look-aheads consume nothing. Each class may therefore appear anywhere in the token,
            // and the order of the look-aheads does not matter.
            regex.append("(?=.*\\p{Lu})");
        }
        if (mustHaveLowercase) {
            regex.append("(?=.*\\p{Ll})");
        }
        if (mustHaveDigit) {
            regex.append("(?=.*\\d)");
        }
        // Specific characters take precedence, and mustHaveAnyPunctuation is then ignored.
        if (specificPunctuation != null && !specificPunctuation.isEmpty()) {
            regex.append("(?=.*[");
            for (char c : specificPunctuation.toCharArray()) {
                // Letters, digits and whitespace are dropped. Every other character is escaped,
                // and in Java regex a backslash before a non-letter, non-digit is always literal,
                // so "]", "^", "-" and "\" are taken literally inside the class.
                if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                    regex.append('\\').append(c);
                }
            }
            regex.append("])");
        } else if (mustHaveAnyPunctuation) {
            regex.append("(?=.*\\p{Punct})");
        }
        // \S excludes whitespace. A minChars of 0 or less becomes 1, so 0 gives "\S{1,}". There is
        // no upper bound.
        regex.append("\\S{").append(Math.max(minChars, 1)).append(",}");
        return regex.toString();
    }

    /**
     * The given name, or one that states the policy, e.g. "Password 8+ chars, upper, digit".
     */
    private String generateDisplayName() {
        // A null or blank name is replaced by a generated one.
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        List<String> parts = new ArrayList<>();
        // This is the same clamp as in generateRegex, so the name states the length the regex
        // actually requires.
        parts.add(Math.max(minChars, 1) + "+ chars");
        if (mustHaveUppercase) {
            parts.add("upper");
        }
        if (mustHaveLowercase) {
            parts.add("lower");
        }
        if (mustHaveDigit) {
            parts.add("digit");
        }
        // the characters themselves are left out: the name must not hold the ";" that ends it
        if (mustHaveAnyPunctuation || (specificPunctuation != null && !specificPunctuation.isEmpty())) {
            parts.add("punctuation");
        }
        return "Password " + String.join(", ", parts);
    }
}
