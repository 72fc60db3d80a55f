package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A named list of keywords or phrases (typically uploaded as a CSV file), any of which is a match,
 * matched like Keyword. Its name is the LISTKEYWORD prefix, the display name, "##" and the words
 * as a JSON array.
 */
public class KeywordList extends StatelessPatternBase {

    /**
     * Matching uses the cw field below, not the context words handed to the base class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Between the display name and the JSON array of words.
     */
    private static final String SEPARATOR = "##[";

    private final String displayName;
    private final List<String> words;
    private final ContextWords cw;

    /**
     * The empty list, describing the kind of pattern.
     */
    public KeywordList() {
        // Empty display name and no words: getDisplayName and getDescription fall back to their
        // generic texts.
        this("", Collections.emptyList());
    }

    public KeywordList(String displayName, List<String> words) {
        super(new ContextWords(), new DummyValidator(), 0, "");
        this.displayName = displayName;
        // The words are copied, so later changes to the caller's list do not alter this pattern.
        // Duplicates stay here and count in getDescription, but collapse in the set given to the
        // context words.
        this.words = new ArrayList<>(words);
        this.cw = new ContextWords(new HashSet<>(words));
    }

    /**
     * Inverse of getName; a name that does not parse gives a list without words.
     */
    public static KeywordList fromName(String name) {
        // The name must start with the LISTKEYWORD prefix, or substring throws on a shorter name.
        // Without "##[" the whole rest is the display name.
        String rest = name.substring(BuiltInPatternNames.LISTKEYWORD.toString().length());
        int i = rest.indexOf(SEPARATOR);
        String displayName = i < 0 ? rest : rest.substring(0, i);
        return new KeywordList(displayName, getStringsFromName(name));
    }

    /**
     * The words stored in a keyword list's name; empty if it holds none or does not parse.
     */
    public static List<String> getStringsFromName(String name) {
        int i = name.indexOf(SEPARATOR);
        if (!name.startsWith(BuiltInPatternNames.LISTKEYWORD.toString()) || i < 0) {
            return Collections.emptyList();
        }
        try {
            // Starts one character before the end of the separator, keeping its "[" so that the
            // whole JSON array is parsed. For a name ending in "Cards##["a"]", parsing starts at
            // "["a"]".
            List<String> ret = new Gson().fromJson(name.substring(i + SEPARATOR.length() - 1),
                    new TypeToken<List<String>>() { }.getType());
            // A null result from Gson becomes an empty list, so callers always get a list.
            return ret == null ? Collections.emptyList() : ret;
        } catch (JsonParseException ex) {
            return Collections.emptyList();
        }
    }

    @Override
    public String getName() {
        // the JSON array supplies the separator's "["
        return BuiltInPatternNames.LISTKEYWORD.toString() + displayName + "##" + new Gson().toJson(words);
    }

    @Override
    public boolean willCheckToken() {
        return true;
    }

    @Override
    public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
        // The token that isMatch returns is reported and redacted, not tok.
        Token ret = cw.isMatch(tok, lastNWords);
        if (ret == null) {
            return null;
        }
        return new TokenWithConfidence(ret, Confidence.HIGH, redact(ret.termWithOriginalCaseAndPunct, 'X'));
    }

    @Override
    protected Confidence checkToken(String term) {
        // Matching happens only in checkTok, so this path never reports a match.
        return Confidence.NONE;
    }

    @Override
    protected boolean maybePart(String term, List<String> past) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return displayName.isEmpty() ? "Keyword List" : displayName;
    }

    @Override
    public String getDescription() {
        if (words.isEmpty()) {
            return "List of keywords or phrases, uploaded as a comma separated file; any of them is a match, case insensitive";
        }
        return "Keyword list of " + words.size() + " words or phrases";
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<>();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return new HashSet<>();
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.LISTKEYWORD;
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return Confidence.HIGH;
    }
}
