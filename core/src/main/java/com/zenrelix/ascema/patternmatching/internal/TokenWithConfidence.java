package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.tokeniser.Token;

/**
 * One match found by a pattern: the matched text with its offsets, its confidence, the redacted
 * text, and the surrounding text that SurroundingTextSetter fills in.
 */
public class TokenWithConfidence {

    private final Token token;
    private final Confidence confidence;
    private final String redacted;

    private String textBefore = "";
    private final StringBuilder textAfter = new StringBuilder();
    private int wordsAfterWanted = 0;
    private String surroundingText = null;

    public TokenWithConfidence(Token token, Confidence confidence, String redacted) {
        this.token = token;
        this.confidence = confidence;
        this.redacted = redacted;
    }

    public Token getToken() {
        return token;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public String getRedacted() {
        return redacted;
    }

    /**
     * The redacted match with the words around it; the match itself never shows in clear.
     */
    public String getSurroundingText() {
        // Set by full-text matches, and it then takes precedence over the word lists.
        if (surroundingText != null) {
            return surroundingText;
        }
        // trim drops the extra spaces when there are no words before or after.
        return (textBefore + " " + redacted + " " + textAfter).trim();
    }

    void setSurroundingText(String text) {
        this.surroundingText = text;
    }

    void setTextBefore(String before, int wordsAfter) {
        this.textBefore = before;
        this.wordsAfterWanted = wordsAfter;
    }

    /**
     * Adds one following word; returns true while more are wanted.
     */
    boolean addWordAfter(String word) {
        // The word is kept before the count is checked, so the last wanted word is still added.
        // With wordsAfterWanted still 0, the first call keeps one word and returns false.
        if (textAfter.length() > 0) {
            textAfter.append(' ');
        }
        textAfter.append(word);
        wordsAfterWanted--;
        return wordsAfterWanted > 0;
    }
}
