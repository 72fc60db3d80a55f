package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.tokeniser.Token;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Gives matches the text around them, with the match itself redacted. One instance is shared by
 * all patterns checking one text: token patterns hand it every token they see (a token already
 * seen, by offset, is skipped), so it keeps the last few words for matches to come and passes the
 * next few words to matches still waiting for them.
 */
public class SurroundingTextSetter {

    private static final int WORDS_BEFORE = 6;
    private static final int WORDS_AFTER = 6;
    private static final int CHARS_AROUND_FULL_TEXT_MATCH = 60;

    private final Deque<Token> recent = new ArrayDeque<>();
    private final List<TokenWithConfidence> waitingForWordsAfter = new ArrayList<>();
    private int lastStartOffset = -1;

    /**
     * Called for each token of the text, in order, by every token pattern.
     */
    public void addToken(Token tok) {
        // Every token pattern feeds the same tokens, so only the first delivery of each offset
        // counts. A token starting at or before the last one seen is dropped, even if its text
        // differs.
        if (tok.startOffset <= lastStartOffset) {
            return;
        }
        lastStartOffset = tok.startOffset;

        // Each waiting match takes this word. It leaves the list once addWordAfter says it has all
        // WORDS_AFTER words.
        Iterator<TokenWithConfidence> iter = waitingForWordsAfter.iterator();
        while (iter.hasNext()) {
            TokenWithConfidence twc = iter.next();
            // words inside a match spanning several tokens are not "after" it
            if (tok.startOffset >= twc.getToken().endOffset && !twc.addWordAfter(tok.termWithOriginalCaseAndPunct)) {
                iter.remove();
            }
        }

        // Holds at most WORDS_BEFORE * 3 = 18 tokens, oldest first.
        recent.addLast(tok);
        // keeps enough words for a match spanning a few tokens plus the words before it
        if (recent.size() > WORDS_BEFORE * 3) {
            recent.removeFirst();
        }
    }

    /**
     * Takes the words before the match now and asks for the words after it as they come.
     */
    public void setSurroundingTextForTokenMatch(TokenWithConfidence twc) {
        List<String> before = new ArrayList<>();
        // Walks back from the newest token. Skipped tokens (the match itself) do not count towards
        // the 6 words.
        Iterator<Token> iter = recent.descendingIterator();
        while (iter.hasNext() && before.size() < WORDS_BEFORE) {
            Token t = iter.next();
            // a token holding the match with punctuation around it is neither before nor after
            if (t.endOffset <= twc.getToken().startOffset) {
                before.add(0, t.termWithOriginalCaseAndPunct);
            }
        }
        // The match waits for the next WORDS_AFTER words from addToken. A match registered after
        // the text's last token gets none.
        twc.setTextBefore(String.join(" ", before), WORDS_AFTER);
        waitingForWordsAfter.add(twc);
    }

    /**
     * Cuts the text around a match found in the full text, at word ends where it can.
     */
    public void setSurroundingTextForFullTextMatch(TokenWithConfidence twc, String text) {
        int start = twc.getToken().startOffset;
        int end = twc.getToken().endOffset;

        // Example: a match at 100 gives from = 40, which then moves to just after the first space
        // at or after 40. With no space before the match, the cut stays mid-word. At the start of
        // the text nothing is trimmed.
        int from = Math.max(0, start - CHARS_AROUND_FULL_TEXT_MATCH);
        int space = text.indexOf(' ', from);
        if (from > 0 && space >= 0 && space < start) {
            from = space + 1;
        }
        int to = Math.min(text.length(), end + CHARS_AROUND_FULL_TEXT_MATCH);
        // lastIndexOf looks at or before `to`. The cut moves back only when a space lies after the
        // match and the text goes on past `to`.
        space = text.lastIndexOf(' ', to);
        if (to < text.length() && space > end) {
            to = space;
        }

        String around = text.substring(from, start) + twc.getRedacted() + text.substring(end, to);
        // Newlines and runs of spaces become single spaces.
        twc.setSurroundingText(around.replaceAll("\\s+", " ").trim());
    }
}
