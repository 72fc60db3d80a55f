package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.tokeniser.Token;

import java.util.List;

/**
 * Joins consecutive tokens into one, as a match spanning several words is reported as one.
 */
public final class TokenSpans {

    private TokenSpans() {
    }

    /**
     * The words joined by single spaces, without punctuation before the first letter or digit or
     * after the last one, and with offsets moved to match. Example: "(4111" and "1111)," give
     * "4111 1111".
     */
    public static Token of(List<Token> tokens) {
        // tokens must not be empty: get(0) throws on an empty list.
        Token first = tokens.get(0);
        Token last = tokens.get(tokens.size() - 1);
        StringBuilder text = new StringBuilder();
        for (Token t : tokens) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(t.termWithOriginalCaseAndPunct);
        }

        String s = text.toString();
        int from = 0;
        while (from < s.length() && !Character.isLetterOrDigit(s.charAt(from))) {
            from++;
        }
        int to = s.length();
        while (to > from && !Character.isLetterOrDigit(s.charAt(to - 1))) {
            to--;
        }
        // all punctuation: keep the text as it was
        if (from == to) {
            return new Token(s, first.startOffset, last.endOffset);
        }
        // Example: "(4111" at 10-15 and "1111)," at 16-22 join to "(4111 1111),". from = 1 and to
        // = 10, giving "4111 1111" at 11-20.
        return new Token(s.substring(from, to), first.startOffset + from, last.endOffset - (s.length() - to));
    }
}
