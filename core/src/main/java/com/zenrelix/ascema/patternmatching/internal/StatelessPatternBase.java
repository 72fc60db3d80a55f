/*
 * Shared base for patterns that judge terms on their own, holding the country code, context words,
 * validator and a fixed or ranged term count given at construction. Subclasses supply checkToken
 * and maybePart, while the token hooks willCheckToken, checkTok and checkAllText default to off,
 * null or unsupported and are overridden by patterns that scan tokens. It also provides a default
 * redaction, and equals compares runtime class and display name while hashCode uses the display
 * name alone.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the base class for any pattern that doesn't rely on state to decide if
 * a match has occured
 *
 */
@SuppressWarnings("PMD.MethodNamingConventions")
public abstract class StatelessPatternBase implements IDisplayPattern {

    private static final long serialVersionUID = 5674753065586413549L;

    private final String countryCode;
    private final ContextWords contextWords;
    private final int maxTerms;
    private final int minTerms;

    protected final IValidator validator;

    /**
     * Upper bound reported by maxNumChars for a single token, in characters.
     */
    private static final int MAX_TOKEN_SIZE = 100;

    protected abstract Confidence checkToken(String term);

    // OK if it may be part of a bigger match. e.g. ABN is usually part of longer ABN
    protected abstract boolean maybePart(String term, List<String> past);
    
    protected boolean decrementConfidenceForSpaceSeparatedMatches(){
        return false;
    }

    public boolean isStateless() {
        return true;
    }

    protected boolean willCheckToken() {
        return false;
    }

    public int maxNumChars() {
        return MAX_TOKEN_SIZE;
    }

    public List<TokenWithConfidence> checkAllText(String text, SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null, meaning no match; subclasses that report willCheckToken true override this.
     */
    protected TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        return null;
    }

    /**
     * Single-count form: the pattern spans exactly nwords terms, so min and max are equal.
     */
    public StatelessPatternBase(ContextWords cw,
            IValidator validatorI,
            int nwords,
            String cc) {
        this.contextWords = cw;
        this.validator = validatorI;
        this.minTerms = nwords;
        this.maxTerms = nwords;
        this.countryCode = cc;
    }

    public StatelessPatternBase(ContextWords cw, IValidator validator,
            int max, int min, String cc) {
        this.contextWords = cw;
        this.validator = validator;
        this.maxTerms = max;
        this.minTerms = min;
        this.countryCode = cc;
    }

    /**
     * Masks a matched value for display; an empty match stays empty and a single character becomes
     * one redact character.
     */
    public String redact(String match, char redactChar) {
        if (match.isEmpty()) {
            return "";
        }

        if (match.length() == 1) {
            return Character.toString(redactChar);
        }

        // Under eight characters the first character is kept and every later ASCII letter or digit
        // is replaced, leaving punctuation; with 'X', "abc-12" becomes "aXX-XX".
        if (match.length() < 8) { //short text 
            char[] mask = new char[match.length() - 1];
            Arrays.fill(mask, redactChar);
            return match.substring(0, 1) + 
                    match.substring(1)
                    .replaceAll("[a-zA-Z0-9]", Character.toString(redactChar));
        }

        // From eight characters on, all but the last four are masked, punctuation included; with
        // 'X', "123456789" becomes "XXXXX6789".
        char[] mask = new char[match.length() - 4];
        Arrays.fill(mask, redactChar);
        return new String(mask) + match.substring(match.length() - 4);
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public ContextWords getContextWords() {
        return contextWords;
    }

    public int getMaxTerms() {
        return maxTerms;
    }

    public int getMinTerms() {
        return minTerms;
    }

    public IValidator getValidator() {
        return validator;
    }

    public String getDisplayName(Token match){
        return getDisplayName();
    }
    
    public void compare(String otherHash) { 
            // do nothing / sub class will process
    }

    /**
     * Uses only the display name, consistent with equals, so two patterns of one class with the
     * same display name collide in sets and maps.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + getDisplayName().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final StatelessPatternBase other = (StatelessPatternBase) obj;
        if (!this.getDisplayName().equals(other.getDisplayName())) {
            return false;
        }

        return true;
    }

}
