package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.tokeniser.PatternsTokeniser;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs a StatelessPatternBase over one text for Matcher, holding the state of that run (the words
 * before each token, the matches found, where context words were seen), so an instance serves one
 * text.
 * <p>
 * A token pattern either looks at each token itself (willCheckToken, checkTok) or is handed the
 * lower case terms of getMinTerms() to getMaxTerms() consecutive tokens, longest first
 * (checkToken); tokens are only joined while maybePart accepts them. A full-text pattern gets the
 * whole text (checkAllText). Every candidate is then put to the pattern's validator; one that has
 * the right form but fails it is counted for ConfidenceAdjuster.
 * <p>
 * With context words, a match that has one within CONTEXT_TOKENS words (CONTEXT_CHARS characters
 * for full text) goes up one confidence level and one that has none goes down one (never below
 * the lowest level above NONE); without context words the pattern's confidence stands.
 */
public class StatelessPatternCheck implements IPatternCheck {

    private static final long serialVersionUID = 1L;

    /**
     * Words kept before each token, for the pattern's checks and for matching context phrases.
     */
    private static final int LAST_N_WORDS = 10;
    /**
     * Example: a match on tokens 50 to 51 counts a context word at token 71 (51 + 20) as near, one
     * at 72 not.
     */
    private static final int CONTEXT_TOKENS = 20;
    private static final int CONTEXT_CHARS = 150;
    private static final char REDACT_CHAR = 'X';

    private final StatelessPatternBase pattern;
    private final ContextWords contextWords;
    private final boolean fullText;
    private final int lastNWordsSize;

    private final LinkedList<Token> lastNWords = new LinkedList<>();
    private final LinkedList<Token> partWindow = new LinkedList<>();
    private final List<Found> found = new ArrayList<>();
    /**
     * Indexes of the tokens where a context word or phrase ended, ascending.
     */
    private final List<Integer> contextHits = new ArrayList<>();
    private int tokenIndex = -1;
    private int countPassFormatFailValidation = 0;
    /**
     * A span in the current run of joinable tokens had the form but failed validation; it counts
     * once the run ends without a match (a shorter span failing inside a longer valid one does
     * not count).
     */
    private boolean pendingFailure = false;

    /**
     * A match and the tokens it spans; contextNear is known at once for full text, and worked out
     * when results are read for tokens (context words may follow the match).
     */
    private record Found(TokenWithConfidence twc, int firstToken, int lastToken, Boolean contextNear) {
    }

    public StatelessPatternCheck(StatelessPatternBase pattern, ContextWords contextWords) {
        this.pattern = pattern;
        this.contextWords = contextWords;
        // Fixed once: a full-text pattern ignores check() and a token pattern ignores
        // checkFullText(), so every pattern can be given both.
        this.fullText = pattern instanceof IPatternCheck pc && pc.isByFullTextPattern();
        // At least LAST_N_WORDS, and enough that the longest context phrase can be seen in the
        // words before a token.
        this.lastNWordsSize = Math.max(LAST_N_WORDS, contextWords.getMaxPhraseWords());
    }

    @Override
    public void check(Token tok, SurroundingTextSetter textsetter) {
        if (fullText) {
            return;
        }
        textsetter.addToken(tok);
        // Starts at -1, so the first token of the text is 0; found and contextHits use these
        // indexes.
        tokenIndex++;

        // Tested against the words before this token, so a context phrase ending here is recorded
        // at this token's index.
        if (!contextWords.isEmpty() && contextWords.isMatch(tok, lastNWords) != null) {
            contextHits.add(tokenIndex);
        }

        if (pattern.willCheckToken()) {
            TokenWithConfidence twc = pattern.checkTok(tok, lastNWords);
            if (twc != null) {
                // The validator gets the original case and punctuation, not the lower case term.
                if (pattern.getValidator().isValid(twc.getToken().termWithOriginalCaseAndPunct)) {
                    record(twc, tokenIndex, tokenIndex, textsetter);
                } else {
                    // A single-token failure counts at once; spans wait until their run ends.
                    countPassFormatFailValidation++;
                }
            }
        } else {
            checkTerms(tok, textsetter);
        }

        // Added after the checks, so lastNWords holds only earlier tokens while the current one is
        // checked.
        lastNWords.addLast(tok);
        if (lastNWords.size() > lastNWordsSize) {
            lastNWords.removeFirst();
        }
    }

    /**
     * Tries the spans of consecutive tokens ending at tok, longest first; the first valid one is
     * the match and its tokens are not used again.
     */
    private void checkTerms(Token tok, SurroundingTextSetter textsetter) {
        List<Token> window = new ArrayList<>(partWindow);
        window.add(tok);
        // A pattern giving 0 or less is treated as 1, so spans of one token are still tried.
        int maxTerms = Math.max(pattern.getMaxTerms(), 1);
        int minTerms = Math.max(pattern.getMinTerms(), 1);
        boolean failedValidation = false;

        // Example: maxTerms 4 and a window of 3 tokens tries spans of 3, 2 and, when minTerms is
        // 1, 1.
        for (int n = Math.min(maxTerms, window.size()); n >= minTerms; n--) {
            List<Token> span = window.subList(window.size() - n, window.size());
            // Terms are joined with single spaces, whatever separated them in the text.
            String candidate = span.stream().map(t -> t.term).collect(Collectors.joining(" "));
            if (candidate.isBlank() || candidate.length() > pattern.maxNumChars()) {
                continue;
            }
            Confidence conf = pattern.checkToken(candidate);
            if (conf == Confidence.NONE) {
                continue;
            }
            if (!pattern.getValidator().isValid(candidate)) {
                failedValidation = true;
                continue;
            }
            // A span of several tokens loses one level when the pattern asks for it, never below
            // ordinal 1.
            if (n > 1 && pattern.decrementConfidenceForSpaceSeparatedMatches()) {
                conf = lower(conf);
            }
            Token matched = TokenSpans.of(span);
            record(new TokenWithConfidence(matched, conf, pattern.redact(matched.termWithOriginalCaseAndPunct, REDACT_CHAR)),
                    tokenIndex - n + 1, tokenIndex, textsetter);
            // Emptied so the matched tokens are not part of a later span.
            partWindow.clear();
            pendingFailure = false;
            return;
        }

        if (failedValidation) {
            pendingFailure = true;
        }

        List<String> past = partWindow.stream().map(t -> t.term).collect(Collectors.toList());
        if (pattern.maybePart(tok.term, past)) {
            partWindow.addLast(tok);
            // Holds at most maxTerms - 1 earlier tokens, as the current token makes up the last;
            // maxTerms 3 keeps 2, maxTerms 1 keeps none.
            while (partWindow.size() > maxTerms - 1) {
                partWindow.removeFirst();
            }
        } else {
            partWindow.clear();
            // The run ended without a match after a validation failure: counted once, however many
            // spans failed.
            if (pendingFailure) {
                countPassFormatFailValidation++;
                pendingFailure = false;
            }
        }
    }

    private void record(TokenWithConfidence twc, int firstToken, int lastToken, SurroundingTextSetter textsetter) {
        found.add(new Found(twc, firstToken, lastToken, null));
        textsetter.setSurroundingTextForTokenMatch(twc);
    }

    @Override
    public void checkFullText(String text, SurroundingTextSetter textsetter) {
        if (!fullText) {
            return;
        }
        for (TokenWithConfidence twc : pattern.checkAllText(text, textsetter)) {
            if (!pattern.getValidator().isValid(twc.getToken().termWithOriginalCaseAndPunct)) {
                countPassFormatFailValidation++;
                continue;
            }
            // Decided now from the text around the match; null means no context words, so
            // getResults leaves the confidence as it is.
            Boolean near = contextWords.isEmpty() ? null : hasContextAround(text, twc.getToken());
            // -1 marks a full-text match, which has no token indexes.
            found.add(new Found(twc, -1, -1, near));
        }
    }

    private boolean hasContextAround(String text, Token match) {
        // Example: a match at characters 400 to 416 looks at characters 250 to 566, cut at the
        // text's ends.
        int from = Math.max(0, match.startOffset - CONTEXT_CHARS);
        int to = Math.min(text.length(), match.endOffset + CONTEXT_CHARS);
        LinkedList<Token> last = new LinkedList<>();
        // try-with-resources closes the tokeniser on the early return too.
        try (PatternsTokeniser tokeniser = new PatternsTokeniser(text.substring(from, to))) {
            while (tokeniser.hasMoreTokens()) {
                Token t = tokeniser.getNextToken();
                if (contextWords.isMatch(t, last) != null) {
                    return true;
                }
                last.addLast(t);
                if (last.size() > lastNWordsSize) {
                    last.removeFirst();
                }
            }
        }
        return false;
    }

    private boolean hasContextHit(int from, int to) {
        // Needs contextHits ascending, which holds as indexes are added in token order. Example:
        // hits [3, 30] and range 10 to 40 give insertion point 1, and 30 <= 40, so true.
        int i = Collections.binarySearch(contextHits, from);
        if (i < 0) {
            i = -i - 1;
        }
        return i < contextHits.size() && contextHits.get(i) <= to;
    }

    /**
     * Fresh result objects on every call, so callers (compound patterns) may change them.
     */
    @Override
    public List<PatternMatchResult> getResults(SurroundingTextSetter textSetter) {
        List<PatternMatchResult> ret = new ArrayList<>();
        for (Found f : found) {
            TokenWithConfidence twc = f.twc();
            Confidence conf = twc.getConfidence();
            if (!contextWords.isEmpty()) {
                // from may be below 0; the search still finds the first hit at or after it.
                boolean near = f.contextNear() != null ? f.contextNear()
                        : hasContextHit(f.firstToken() - CONTEXT_TOKENS, f.lastToken() + CONTEXT_TOKENS);
                // higher stops at the top level, lower at ordinal 1.
                conf = near ? higher(conf) : lower(conf);
            }
            Token tok = twc.getToken();
            PatternMatchResult res = new PatternMatchResult(pattern.getName(), pattern.getDisplayName(tok),
                    tok.startOffset, tok.termWithOriginalCaseAndPunct, conf.ordinal());
            res.setSurroundingText(twc.getSurroundingText());
            ret.add(res);
        }
        return ret;
    }

    private static Confidence higher(Confidence c) {
        // Example: the last level stays last; any other moves up by one.
        int i = Math.min(c.ordinal() + 1, Confidence.values().length - 1);
        return Confidence.values()[i];
    }

    private static Confidence lower(Confidence c) {
        // Ordinals 0 and 1 are kept, so no level is lowered to ordinal 0.
        return c.ordinal() <= 1 ? c : Confidence.values()[c.ordinal() - 1];
    }

    @Override
    public boolean hasResults(SurroundingTextSetter ts) {
        // Counts matches found, before any change of confidence by context words.
        return !found.isEmpty();
    }

    @Override
    public String redact(String match, char redactChar) {
        return pattern.redact(match, redactChar);
    }

    @Override
    public int getCountTokensPassRegexFailValidation() {
        // A failure still pending at the end of the text counts here, as no later token ended its
        // run.
        return countPassFormatFailValidation + (pendingFailure ? 1 : 0);
    }

    @Override
    public boolean isByTokenPattern() {
        return !fullText;
    }

    @Override
    public boolean isByFullTextPattern() {
        return fullText;
    }

    @Override
    public String getName() {
        return pattern.getName();
    }

    @Override
    public String getDisplayName() {
        return pattern.getDisplayName();
    }

    @Override
    public String getDescription() {
        return pattern.getDescription();
    }

    @Override
    public String getCountryCode() {
        return pattern.getCountryCode();
    }

    @Override
    public Set<String> getTags() {
        return pattern.getTags();
    }

    @Override
    public Set<String> getDefaultContextWords() {
        return pattern.getDefaultContextWords();
    }

    @Override
    public SpecialPatternType getSpecialPatternType() {
        return pattern.getSpecialPatternType();
    }

    @Override
    public Confidence getDefaultConfidenceLevel() {
        return pattern.getDefaultConfidenceLevel();
    }

    @Override
    public boolean isSpecial() {
        return pattern.isSpecial();
    }

    @Override
    public ClassificationLabels getClassificationLabels() {
        return pattern.getClassificationLabels();
    }
}
