/*
 * Runs text patterns through Matcher.getResult with an empty file name and empty metadata, so only
 * the text can match. Each pattern is rebuilt from its serialised name, with optional context
 * words. The patterns cover a validated built-in card pattern, a full-text regex, keywords with
 * context words, AND/OR/NOT compounds, and a similar-file pattern.
 */
package com.zenrelix.ascema.patternmatching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.internal.operator.AndOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.NotOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.OrOperator;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.patternmatching.patterns.Keyword;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFac;
import com.zenrelix.ascema.patternmatching.patterns.TruePattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.DisplayCompoundPattern;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Patterns over the text of a file, each run through Matcher.getResult as a search runs them:
 * rebuilt from their serialised names.
 */
class MatcherTextPatternsTest {

    /**
     * orElseThrow turns a name that cannot be deserialised into a test failure.
     */
    private static IPatternCheck pattern(String name, PatternContextWords cw) {
        return PatternFactory.deserialisePattern(name, cw).orElseThrow();
    }

    private static IPatternCheck pattern(String name) {
        return pattern(name, PatternContextWords.empty());
    }

    /**
     * Wraps the single pattern in a PatternCheckCollection and leaves file name and metadata
     * empty.
     */
    private static List<PatternMatchResult> match(String text, IPatternCheck pat) {
        return Matcher.getResult("", text, Collections.emptyMap(), new PatternCheckCollection(pat));
    }

    @Test
    void regexPerTokenKeepsOnlyCandidatesThatPassTheValidator() {
        IPatternCheck cards = pattern(BuiltInPatternNames.CREDIT_CARD.toString());
        // the second number has the card's form but fails the Luhn check
        String text = "Paid with 4111 1111 1111 1111 yesterday, refund to 4111-1111-1111-1112 today.";

        List<PatternMatchResult> res = match(text, cards);

        assertEquals(1, res.size());
        assertEquals("4111 1111 1111 1111", res.get(0).getMatchingText());
        // Location is the character offset of the match in the text.
        assertEquals(text.indexOf("4111"), res.get(0).getLocation());
        // The second number passed the regex but failed the validator, which this counter records.
        assertTrue(cards.getCountTokensPassRegexFailValidation() > 0);
        // the match is redacted in its surrounding text
        assertTrue(res.get(0).getSurroundingText().contains("XXXXXXXXXXXXXXX1111"));
        assertTrue(res.get(0).getSurroundingText().startsWith("Paid with"));
    }

    @Test
    void fullTextRegexMatchesAcrossWhitespace() throws Exception {
        // "\s+" allows the double space, and "\d{4}\b" requires exactly four digits at a word
        // boundary.
        IDisplayPattern regex = RegexPatternFac.getDisplayPattern(false, "Reference", "REF\\s+\\d{4}\\b");
        String text = "First REF  1234 then REF 99 and ref 5678.";

        List<PatternMatchResult> res = match(text, pattern(regex.getName()));

        assertEquals(1, res.size());
        // "REF 99" has too few digits, and "ref 5678" is not matched because of its lower case, so
        // one result is left.
        assertEquals("REF  1234", res.get(0).getMatchingText());
        assertEquals(text.indexOf("REF  1234"), res.get(0).getLocation());
        assertEquals("Reference", res.get(0).getDisplayName());
    }

    @Test
    void contextWordsNearAKeywordRaiseItsConfidence() {
        String keyword = new Keyword("project falcon").getName();
        // Each repeat is 29 characters, so 8 repeats put 232 characters between the two keyword
        // occurrences and keep the second one far from "confidential".
        String filler = " and then the meeting went on".repeat(8);
        String text = "Confidential: Project Falcon starts soon" + filler + ". Later project falcon, again.";

        List<PatternMatchResult> withContext = match(text, pattern(keyword, PatternContextWords.fromWords(Set.of("confidential"))));
        List<PatternMatchResult> without = match(text, pattern(keyword));

        assertEquals(2, withContext.size());
        assertEquals("Project Falcon", withContext.get(0).getMatchingText());
        assertEquals("project falcon", withContext.get(1).getMatchingText());
        // the first is near "confidential", the second too far from it
        assertTrue(withContext.get(0).getConfidence().isHigherConfidence(withContext.get(1).getConfidence()));
        // Without context words the far occurrence is HIGH. With context words it ranks lower, so
        // context words that are configured but absent lower the confidence.
        assertEquals(Confidence.HIGH, without.get(1).getConfidence());
        assertTrue(without.get(1).getConfidence().isHigherConfidence(withContext.get(1).getConfidence()));
    }

    @Test
    void compoundPatternsCombineTheirSides() {
        IDisplayPattern keyword = new Keyword("merger");
        IDisplayPattern cards = PatternFactory.getBuiltInPattern(BuiltInPatternNames.CREDIT_CARD.toString(),
                PatternContextWords.empty()).orElseThrow();
        String both = "The merger fee was paid with card 5555 5555 5555 4444 last week.";
        String keywordOnly = "The merger was approved.";
        String neither = "Nothing to see here.";

        // AND needs both sides. Every result carries the compound name, and the display name
        // starts with both sides' names joined by AND.
        String and = compoundName(keyword, cards, new AndOperator());
        List<PatternMatchResult> res = match(both, pattern(and));
        assertEquals(2, res.size());
        res.forEach(r -> assertEquals(and, r.getName()));
        assertTrue(res.get(0).getDisplayName().startsWith("Keyword merger AND Credit Card Number - "));
        // With the card missing, AND gives nothing.
        assertEquals(0, match(keywordOnly, pattern(and)).size());

        String or = compoundName(keyword, cards, new OrOperator());
        // OR is met by the keyword alone and fails when neither side is present.
        assertEquals(1, match(keywordOnly, pattern(or)).size());
        assertEquals(0, match(neither, pattern(or)).size());

        // TruePattern NOT keyword matches only text that lacks the keyword, giving one result
        // under the compound name.
        String not = compoundName(new TruePattern(), keyword, new NotOperator());
        assertEquals(0, match(keywordOnly, pattern(not)).size());
        List<PatternMatchResult> notRes = match(neither, pattern(not));
        assertEquals(1, notRes.size());
        assertEquals(not, notRes.get(0).getName());
    }

    private static String compoundName(IDisplayPattern left, IDisplayPattern right, PatternOperator op) {
        return new DisplayCompoundPattern(left, right, op).getName();
    }

    @Test
    void similarFilePatternMatchesAnEditedCopyOnly() {
        String original = invoices("Leeds");
        // Builds a similar-file pattern from a path and parsed text. Its matches report that path
        // as the matching text.
        IDisplayPattern similar = PatternFactory.createSimilarFilePatternFromParsedText("/docs/invoices.txt", original);

        // Changing one invoice number still counts as similar.
        List<PatternMatchResult> edited = match(original.replace("Invoice 1037", "Invoice 9999"), pattern(similar.getName()));
        assertEquals(1, edited.size());
        assertEquals("/docs/invoices.txt", edited.get(0).getMatchingText());

        // Unrelated text does not match.
        assertEquals(0, match(harbour(), pattern(similar.getName())).size());
        // too little text to hash
        assertEquals(null, PatternFactory.createSimilarFilePatternFromParsedText("/docs/short.txt", "too short"));
    }

    /**
     * Builds 24 sentences of invoices for the given city. The numbers step by 37 from 1000, so i =
     * 1 gives the "Invoice 1037" that the similarity test edits.
     */
    private static String invoices(String city) {
        String[] teams = {"finance", "sales", "legal", "support", "research", "marketing"};
        String[] months = {"January", "March", "May", "July", "September", "November"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            // The customer letter cycles through A to Z and is followed by "rcher Ltd". Months and
            // teams cycle through the six entries of each array.
            sb.append("Invoice ").append(1000 + i * 37).append(" for customer ").append((char) ('A' + i % 26))
                    .append("rcher Ltd was paid in ").append(months[i % 6]).append(" by the ")
                    .append(teams[(i * 5) % 6]).append(" team in ").append(city).append(". ");
        }
        return sb.toString();
    }

    /**
     * Builds 40 sentences that share no phrasing with the invoice text, for the no-match case.
     */
    private static String harbour() {
        String[] who = {"The river", "A small boat", "Heavy rain", "Every sailor", "The old lighthouse", "Cold wind"};
        String[] did = {"drifted past", "watched over", "soaked", "remembered", "guided", "swept across"};
        String[] what = {"the harbour wall", "grey cliffs", "fishing nets", "the northern bay", "sleeping gulls", "wooden piers"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            sb.append(who[i % 6]).append(' ').append(did[(i * 7) % 6]).append(' ').append(what[(i * 11) % 6])
                    .append(" at dawn number ").append(i * 13).append(". ");
        }
        return sb.toString();
    }
}
