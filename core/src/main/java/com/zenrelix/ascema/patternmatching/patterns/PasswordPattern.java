package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.RegexWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Words that could be passwords under a policy (length, character classes), as a regex built by
 * PasswordPatternBuilder and matched on each whole token. Many ordinary words fit a policy, so a
 * match is of low confidence unless context words such as "password" are near. Its name is the
 * PASSWORD prefix, the display name, ";" and the regex.
 */
public class PasswordPattern extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    private static final Set<String> DEFAULT_CONTEXT_WORDS = Set.of(
            "password", "passwd", "pwd", "pass", "passcode", "passphrase", "pw");

    private final String displayName;
    private final String regexStr;
    private final RegexWrapper regexWrapper;

    /**
     * Without a regex, describing the kind of pattern; it cannot check tokens.
     */
    public PasswordPattern() {
        // Leaves regexWrapper null, so checkTok on this instance throws NullPointerException.
        super(new ContextWords(DEFAULT_CONTEXT_WORDS), new DummyValidator(), 1, SpecialPatternGroupNames.CREDENTIALS);
        this.displayName = "";
        this.regexStr = "";
        this.regexWrapper = null;
    }

    private PasswordPattern(ContextWords cw, String displayName, String regex) throws RegexPatternInvalidException {
        super(cw, new DummyValidator(), 1, SpecialPatternGroupNames.CREDENTIALS);
        // A null display name becomes "", so getName and getDisplayName never see null.
        this.displayName = displayName == null ? "" : displayName;
        this.regexStr = regex;
        // Case-sensitive, so that the policy's upper and lower case look-aheads see the token's
        // real case.
        this.regexWrapper = RegexWrapper.buildCaseSensitive(regex);
    }

    /**
     * The user's context words when there are any, otherwise the default ones.
     */
    public static PasswordPattern build(PatternContextWords cw, String displayName, String regex)
            throws RegexPatternInvalidException {
        // Given context words replace the defaults rather than adding to them.
        ContextWords words = cw.isEmpty() ? new ContextWords(DEFAULT_CONTEXT_WORDS) : new ContextWords(cw.getWords());
        return new PasswordPattern(words, displayName, regex);
    }

    /**
     * Inverse of getName: the display name runs to the first ";", the regex is the rest.
     */
    public static PasswordPattern fromName(PatternContextWords cw, String name) throws RegexPatternInvalidException {
        // The name must start with the PASSWORD prefix. Splitting at the first ";" lets the regex
        // hold ";", but a display name holding one would be cut short.
        String rest = name.substring(BuiltInPatternNames.PASSWORD.toString().length());
        int i = rest.indexOf(';');
        if (i < 0) {
            // With no ";" there is no display name, and the whole rest is the regex.
            return build(cw, "", rest);
        }
        return build(cw, rest.substring(0, i), rest.substring(i + 1));
    }

    public String getRegexStr() {
        return regexStr;
    }

    @Override
    public String getName() {
        return BuiltInPatternNames.PASSWORD.toString() + displayName + ";" + regexStr;
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // Matched on the original case and punctuation, because the policy tests exactly those.
        if (!regexWrapper.reusableMatches(tok.termWithOriginalCaseAndPunct)) {
            return null;
        }
        // Always LOW here, which is also the default level, since ordinary words often fit a
        // policy.
        return new TokenWithConfidence(tok, Confidence.LOW, redact(tok.termWithOriginalCaseAndPunct, 'X'));
    }

    /**
     * A password is masked whole.
     */
    @Override
    public String redact(String match, char redactChar) {
        // No part of a password is kept: "Secret12" with 'X' gives "XXXXXXXX".
        char[] mask = new char[match.length()];
        Arrays.fill(mask, redactChar);
        return new String(mask);
    }

    @Override
    protected Confidence checkToken(String term) {
        // Matching happens only in checkTok, so the term path never matches.
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return displayName.isEmpty() ? "Password" : displayName;
    }

    @Override
    public String getDescription() {
        // An empty regex marks the descriptive instance from the no-argument constructor.
        if (regexStr.isEmpty()) {
            return "Words that could be passwords under a password policy (length, upper and lower case, digits, punctuation)";
        }
        return "Password matching " + regexStr;
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>(Set.of(Tags.CREDENTIALS));
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>(DEFAULT_CONTEXT_WORDS);
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.PASSWORD;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.LOW;
    }
}
