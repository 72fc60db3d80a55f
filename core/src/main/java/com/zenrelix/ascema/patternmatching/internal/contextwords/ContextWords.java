package com.zenrelix.ascema.patternmatching.internal.contextwords;

import com.zenrelix.ascema.patternmatching.internal.TokenSpans;
import com.zenrelix.ascema.tokeniser.Token;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A set of words and phrases looked for in a stream of tokens, case-insensitively. A word ending
 * in '*' matches any word starting with what comes before the '*' (e.g. "confiden*" matches
 * "confidential"). Used both for keywords and for the context words that raise a match's
 * confidence.
 */
public class ContextWords implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String WILDCARD = "*";

    /**
     * Each phrase as its lower case words, longest phrases first so the longest match wins.
     */
    private final List<String[]> phrases = new ArrayList<>();

    public ContextWords() {
        this(Collections.emptySet());
    }

    public ContextWords(Set<String> words) {
        for (String w : words) {
            // Phrases are trimmed and put in lower case with Locale.ROOT, so matching does not
            // depend on the default locale. Blank entries are dropped, and inner whitespace runs
            // split words.
            String phrase = w.trim().toLowerCase(Locale.ROOT);
            if (!phrase.isEmpty()) {
                phrases.add(phrase.split("\\s+"));
            }
        }
        // The sort is stable, so phrases of equal length keep the set's iteration order. That
        // order decides which one wins a tie.
        phrases.sort(Comparator.comparingInt((String[] p) -> p.length).reversed());
    }

    public boolean isEmpty() {
        return phrases.isEmpty();
    }

    /**
     * The longest phrase, in words; callers keep at least this many words before each token.
     */
    public int getMaxPhraseWords() {
        return phrases.isEmpty() ? 0 : phrases.get(0).length;
    }

    /**
     * Whether a word or phrase ends at tok.
     *
     * @param tok the current token
     * @param lastNWords the tokens just before tok, oldest first, tok not included
     * @return the matched text as one token (spanning the phrase's words), or null
     */
    public Token isMatch(Token tok, LinkedList<Token> lastNWords) {
        for (String[] phrase : phrases) {
            int n = phrase.length;
            // A phrase of n words needs n - 1 earlier tokens. Longer phrases are skipped near the
            // start of the text.
            if (n - 1 > lastNWords.size()) {
                continue;
            }
            // Compared with term, not the original-case text, and checked first because it is the
            // cheapest reject.
            if (!wordMatches(phrase[n - 1], tok.term)) {
                continue;
            }
            // Copied, because subList is a view and tok is appended below.
            List<Token> span = new ArrayList<>(lastNWords.subList(lastNWords.size() - (n - 1), lastNWords.size()));
            boolean ok = true;
            for (int i = 0; i < n - 1; i++) {
                if (!wordMatches(phrase[i], span.get(i).term)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                span.add(tok);
                return TokenSpans.of(span);
            }
        }
        return null;
    }

    private static boolean wordMatches(String word, String term) {
        // A lone "*" has nothing before it, so it only matches a literal "*" term.
        if (word.length() > 1 && word.endsWith(WILDCARD)) {
            return term.startsWith(word.substring(0, word.length() - 1));
        }
        return term.equals(word);
    }
}
