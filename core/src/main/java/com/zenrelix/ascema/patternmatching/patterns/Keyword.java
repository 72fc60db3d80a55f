/*
 * Matches one or more comma-separated keywords or phrases, case-insensitively, as a token-checking
 * stateless pattern. The lowercased keyword list is loaded into a ContextWords instance, and
 * checkTok hands each token plus the preceding tokens to it, turning any hit into a
 * high-confidence, X-redacted result. The term-level hooks of the base class are stubbed out
 * because matching happens in checkTok.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Keyword extends StatelessPatternBase {

    private static final long serialVersionUID = 1L;
    
    private final String keyword;
    private final List<String> keywordsList;
    private final String displayName;
    private final ContextWords cw;

    /**
     * Lowercases with the root locale before splitting on commas, so "Foo,BAR" becomes ["foo",
     * "bar"]; the base gets empty context words, a DummyValidator and a term count of 0, while the
     * keyword set lives in cw.
     */
    public Keyword(String kWord) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.keyword = kWord.toLowerCase(Locale.ROOT);
        this.keywordsList = Arrays.asList(keyword.split(","));
        this.cw = new ContextWords(new HashSet<>(keywordsList));
        this.displayName = "";
    }

    public Keyword(String displayName, String kWord) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.keyword = kWord.toLowerCase(Locale.ROOT);
        this.keywordsList = Arrays.asList(keyword.split(","));
        this.cw = new ContextWords(new HashSet<>(keywordsList));
        this.displayName = displayName;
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
    public boolean willCheckToken() {
        return true;
    }


    @Override
    public TokenWithConfidence checkTok(Token tok,
            LinkedList<Token> lastNWords) {

        // The recent tokens are passed along with tok, and the token that isMatch returns, not tok
        // itself, is reported and redacted.
        Token ret = cw.isMatch(tok, lastNWords);
        if (ret != null) {
            return new TokenWithConfidence(ret, Confidence.HIGH, redact(ret.getOrigTermWithPunctuation(), 'X'));
        } else {
            return null;
        }

    }

    @Override
    protected Confidence checkToken(String term) {
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> pastI) {
        return false;
    }

    @Override
    public String getName() {
        // The name is the keyword prefix plus the full lowercased comma-separated string.
        return BuiltInPatternNames.KEYWORD.toString() + keyword;
    }

    @Override
    public String getDisplayName() {

        // An explicit display name wins; otherwise one is built from the keywords.
        if (!displayName.isEmpty()) {
            return displayName;
        }

        int length = keywordsList.size();
        if (length == 1) {
            return "Keyword " + keyword;
        }

        // Joins keywords with OR and stops after the sixth with "..." unless it is the last: seven
        // keywords a to g give "Keyword a OR b OR c OR d OR e OR f...", while exactly six are all
        // listed.
        StringBuilder builder = new StringBuilder("Keyword ");
        boolean first = true;
        int count = 0;
        for (String s : keywordsList) {
            count++;
            if (first) {
                first = false;
            } else {
                builder.append(" OR ");
            }

            builder.append(s);

            if (count > 5 && count != length) {
                builder.append("...");
                break;
            }
        }

        return builder.toString();
    }

    @Override
    public String getDescription() {
        // The keyword string is empty only when built from an empty string; then the generic
        // description of this pattern type is returned.
        if (!keyword.isEmpty()) {
            return "Keyword " + keyword;
        }

        return "Comma separated keywords or Key-Phrase matcher, a word or phrase cannot contain "
                + "punctuation other than spaces. You can use '*' at the end of a word to indicate a wildcard"
                + " (e.g. Foo* will match FooFighters ). All matching is case insensitive";
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.KEYWORD;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }

}
