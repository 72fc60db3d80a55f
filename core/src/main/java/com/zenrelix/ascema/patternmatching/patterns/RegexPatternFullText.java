/*
 * Runs one regular expression over a whole document text instead of over single tokens, so
 * expressions can span whitespace and line boundaries. The constructor compiles the expression
 * once, and checkAllText reuses it for every text. Each non-overlapping match becomes a
 * HIGH-confidence token with its exact character span, a redacted form and its surrounding text.
 * willCheckToken returns false, so matching goes through checkAllText and not through the
 * per-token methods. getName and fromName convert between this pattern and the
 * "false##displayName;regex" form that RegexPatternFac parses.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.RegexPatternInvalidException;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.NotImplementedException;

public class RegexPatternFullText extends StatelessPatternBase implements IPatternCheck {

    private static final Logger LOG = Logger.getLogger(RegexPatternFullText.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Compiled once by a constructor and reused by each checkAllText call.
     */
    private Pattern pattern = null;
    private final String regexStr;

    private final String displayName;

    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isByFullTextPattern() {
        return true;
    }

    @Override
    public void compareHash(String otherHash) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public RegexPatternFullText() {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.regexStr = "";
        this.pattern = Pattern.compile(regexStr);
        this.displayName = "";
    }
    
    public RegexPatternFullText(String displayName, String regex) throws RegexPatternInvalidException {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.displayName = displayName;
        this.regexStr = regex;

        // A syntax error is logged as a warning and rethrown as RegexPatternInvalidException
        // carrying the same message, so callers see one checked exception type for bad input.
        try {
            pattern = Pattern.compile(regexStr);
        }
        catch(PatternSyntaxException ex) {
            LOG.log(Level.WARNING, "Failed to create regex {0}", ex.getMessage());
            throw new RegexPatternInvalidException(ex.getMessage());
        }
    }

    static StatelessPatternBase fromName(String name) throws RegexPatternInvalidException {
        // Only the first ";" splits the two parts, so "Card;\d{4};x" gives display name "Card" and
        // regex "\d{4};x"; a name without ";" becomes the regex with an empty display name.
        int index = name.indexOf(';');
        if(index == -1) {
            // no display name, the whole name is the regex
            return new RegexPatternFullText("", name);
        }
        String displayName = name.substring(0, index);
        String regex = name.substring(index + 1);
        return new RegexPatternFullText(displayName, regex);
    }

    @Override
    public String getName() {
        // The "false" before the "##" separator is the flag that RegexPatternFac.fromName reads to
        // choose the full-text class; the display name and regex follow in the layout that
        // fromName splits at the first ";".
        return BuiltInPatternNames.REGEX.toString()+"false"+RegexPatternFac.TYPE_SEPARATOR+displayName + ";" + regexStr;
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public boolean willCheckToken(){
        // Returning false routes this pattern to full-text matching through checkAllText.
        return false;
    }

    @Override
    public List<TokenWithConfidence> checkAllText(String text, SurroundingTextSetter ts) {
        // Matches come back in text order; when there are none, the result is an empty list, never
        // null.
        List<TokenWithConfidence> matches = new ArrayList<>();

        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // start and end are character offsets into the full text, so a match on "1234" at the
            // start of the text gives the span 0 to 4.
            Token tok = new Token(matcher.group(), matcher.start(), matcher.end());
            TokenWithConfidence twc = new TokenWithConfidence(tok, Confidence.HIGH,
                    redact(tok.termWithOriginalCaseAndPunct, 'X'));
            // The full text is passed along so the setter can attach the words around this match.
            ts.setSurroundingTextForFullTextMatch(twc, text);
            matches.add(twc);
        }
        return matches;
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        throw new NotImplementedException("blah");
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
        return regexStr.isEmpty() ? "Custom Regular Expression, using full text input" : regexStr;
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
