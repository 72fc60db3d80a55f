/*
 * Tests each token separately against one case-sensitive regular expression, giving the
 * word-by-word counterpart of full-text regex matching. The constructor builds a RegexWrapper from
 * the expression. checkTok matches that wrapper against each token's original text, including its
 * case and punctuation. A match returns a HIGH-confidence token with a redacted form; no match
 * returns null. getName and fromName convert between this pattern and the
 * "true##displayName;regex" form that RegexPatternFac parses.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.RegexWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RegexPatternPerToken extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;

    /**
     * This stays null after the no-argument constructor; the two-argument constructor sets it, and
     * checkTok uses it.
     */
    private final RegexWrapper regexWrapper;
    private final String regexStr;

    private final String displayName;

    public RegexPatternPerToken() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.regexStr = "";
        this.regexWrapper = null;
        this.displayName = "";
    }
    
    RegexPatternPerToken(String displayName, String regex) throws RegexPatternInvalidException {
        
        super(new ContextWords(), new DummyValidator(), 0, "");
        
        this.displayName = displayName;
        this.regexStr = regex;

        // Matching is case-sensitive, so "[A-Z]{2}\d+" accepts "AB12" but not "ab12".
        regexWrapper = RegexWrapper.buildCaseSensitive(regexStr);
    }

    static StatelessPatternBase fromName(String name) throws RegexPatternInvalidException {
        // The name is split at the first ";" only, so the regex may contain ";" but the display
        // name cannot; a name with no ";" is taken as the whole regex.
        int index = name.indexOf(';');
        if(index == -1) {
            // no display name, the whole name is the regex
            return new RegexPatternPerToken("", name);
        }
        String displayName = name.substring(0, index);
        String regex = name.substring(index + 1);
        return new RegexPatternPerToken(displayName, regex);
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<String>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<String>();
    }

    @Override
    public String getName() {
        // The "true" before the "##" separator makes RegexPatternFac.fromName choose this
        // per-token class when it reads the name back.
        return BuiltInPatternNames.REGEX.toString()+"true"+RegexPatternFac.TYPE_SEPARATOR+displayName + ";" +regexStr;
    }
    
    @Override
    public boolean willCheckToken(){
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // The original token text is used, not a lowercased term, so case and punctuation count
        // toward the match.
        boolean ok = regexWrapper.reusableMatches(tok.termWithOriginalCaseAndPunct);
        if(ok) {
            return new TokenWithConfidence(tok, Confidence.HIGH, 
                    redact(tok.termWithOriginalCaseAndPunct, 'X'));
        }
        // Null signals that this token did not match.
        return null;
    }

    @Override
    protected Confidence checkToken(String term) {
        throw new UnsupportedOperationException("Regex called with lowercase token");
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getDisplayName() {
        // Falls back to "Regex" when no display name was given.
        return displayName.isEmpty() ? "Regex" : displayName;
    }

    @Override
    public String getDescription() {
        return regexStr.isEmpty() ? "Custom Regular Expression, using word by word input" : regexStr;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.REGEX;
    }
}
