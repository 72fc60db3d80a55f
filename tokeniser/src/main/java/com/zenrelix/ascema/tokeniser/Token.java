package com.zenrelix.ascema.tokeniser;

import java.util.Locale;

/**
 * One word of a text with its offsets: term is lower case without leading or trailing
 * punctuation, termWithOriginalCaseAndPunct is the text as it stood.
 */
public class Token {

    public final String term;
    public final String termWithOriginalCaseAndPunct;
    public final int startOffset;
    public final int endOffset;
    public boolean tokenHadCommaAfter;
    public boolean tokenHadEqualsAfter;

    public Token(String text, int startOffset, int endOffset) {
        this.termWithOriginalCaseAndPunct = text;
        // Strips only leading and trailing non-letters and non-digits: "(John)," gives "john",
        // "a.b" stays "a.b", and "--" gives an empty term. Locale.ROOT keeps casing the same under
        // every default locale.
        this.term = text.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "").toLowerCase(Locale.ROOT);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public String getOrigTermWithPunctuation() {
        return termWithOriginalCaseAndPunct;
    }

    @Override
    public String toString() {
        return termWithOriginalCaseAndPunct + "[" + startOffset + "," + endOffset + ")";
    }
}
