/*
 * Checks that PatternsTokeniser splits text into Tokens with offsets into the input and comma or
 * equals flags, and that JSON punctuation yields no tokens.
 */
package com.zenrelix.ascema.tokeniser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PatternsTokeniserTest {

    /**
     * Drains the tokeniser in order; try-with-resources closes it afterwards.
     */
    private static List<Token> tokens(String text) {
        List<Token> ret = new ArrayList<>();
        try (PatternsTokeniser tokeniser = new PatternsTokeniser(text)) {
            while (tokeniser.hasMoreTokens()) {
                ret.add(tokeniser.getNextToken());
            }
        }
        return ret;
    }

    @Test
    void splitsOnDelimitersWithOffsetsAndTrailingFlags() {
        // Two spaces before AB12 test that a run of delimiters gives no empty token.
        List<Token> toks = tokens("Name=John,Smith  AB12 x");
        List<String> words = new ArrayList<>();
        toks.forEach(t -> words.add(t.termWithOriginalCaseAndPunct));
        assertEquals(List.of("Name", "John", "Smith", "AB12", "x"), words);

        Token name = toks.get(0);
        assertEquals(0, name.startOffset);
        // End is exclusive: Name spans 0 to 3, the equals sign is 4, so John starts at 5.
        assertEquals(4, name.endOffset);
        assertEquals("name", name.term);
        assertEquals(true, name.tokenHadEqualsAfter);
        assertEquals(false, name.tokenHadCommaAfter);

        Token john = toks.get(1);
        assertEquals(5, john.startOffset);
        assertEquals(true, john.tokenHadCommaAfter);

        Token ab12 = toks.get(3);
        // Smith ends at 15 and two spaces follow, so AB12 starts at 17.
        assertEquals(17, ab12.startOffset);
        assertEquals(false, ab12.tokenHadCommaAfter);
        assertEquals(false, ab12.tokenHadEqualsAfter);

        Token last = toks.get(4);
        assertEquals(false, last.tokenHadCommaAfter);
        assertEquals(false, last.tokenHadEqualsAfter);
    }

    @Test
    void jsonArrayValuesAreTokenised() {
        List<String> words = new ArrayList<>();
        // The nested array still yields 5500, since brackets, quotes, colon and braces are
        // delimiters.
        tokens("{\"cards\":[\"4111111111111111\",[\"5500\"]]}").forEach(t -> words.add(t.termWithOriginalCaseAndPunct));
        assertEquals(List.of("cards", "4111111111111111", "5500"), words);
    }
}
