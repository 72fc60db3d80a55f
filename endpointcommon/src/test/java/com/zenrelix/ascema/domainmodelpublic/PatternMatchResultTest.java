/*
 * Checks pattern match results and confidence levels through their public methods. It covers how
 * Confidence levels compare and which ones are offered for display, what a new match starts with,
 * and the sort order a TreeSet relies on. It also covers when text digests change a comparison,
 * and how a list of matches becomes one display line. Every match is built by the match helper, so
 * name, display name and confidence ordinal stay in step.
 */
package com.zenrelix.ascema.domainmodelpublic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PatternMatchResultTest {

    /**
     * The display name is the name plus " display", and the display-string assertions below depend
     * on that suffix; the confidence is passed as its ordinal, the form the constructor takes.
     */
    private static PatternMatchResult match(String name, int location, Confidence c) {
        return new PatternMatchResult(name, name + " display", location, "text", c.ordinal());
    }

    @Test
    void confidenceComparesByOrderAndShowsOnlyChoosableLevels() {
        // isHigherConfidence is strict, so a level is not higher than itself, and LOW ranks above
        // NONE. getDisplayOrder leaves NONE out and lists the other three from low to high.
        assertTrue(Confidence.HIGH.isHigherConfidence(Confidence.MEDIUM));
        assertTrue(Confidence.LOW.isHigherConfidence(Confidence.NONE));
        assertFalse(Confidence.LOW.isHigherConfidence(Confidence.LOW));
        assertFalse(Confidence.NONE.isHigherConfidence(Confidence.HIGH));
        assertEquals(List.of(Confidence.LOW, Confidence.MEDIUM, Confidence.HIGH), Confidence.getDisplayOrder());
    }

    @Test
    void newMatchIsFoundWithEmptyDigestAndConfidenceFromOrdinal() {
        PatternMatchResult pm = match("a", 3, Confidence.MEDIUM);
        assertEquals(Confidence.MEDIUM, pm.getConfidence());
        assertEquals(Confidence.MEDIUM.ordinal(), pm.getConfidenceOrdinal());
        assertEquals(ResultStatus.FOUND, pm.getStatus());
        assertEquals(ResultStatusReason.NONE, pm.getResultStatusReason());
        assertFalse(pm.hasMatchingTextDigest());
        assertEquals("", pm.getMatchingTextDigest().hash());
        // An ordinal one past the last Confidence constant is not clamped; the constructor throws
        // ArrayIndexOutOfBoundsException, so callers must pass a valid ordinal.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new PatternMatchResult("a", "a", 0, "t", Confidence.values().length));
    }

    @Test
    void orderIsNameThenConfidenceThenLocation() {
        // Added out of order so the set must sort them. Name decides first, so "b" at location 1
        // comes last. Within "a", the MEDIUM match comes before both HIGH ones, and location then
        // orders those two.
        TreeSet<PatternMatchResult> set = new TreeSet<>(List.of(
                match("b", 1, Confidence.LOW),
                match("a", 9, Confidence.HIGH),
                match("a", 5, Confidence.HIGH),
                match("a", 1, Confidence.MEDIUM)));
        // Name plus location is unique here, so the string names each element; e.g. "a1" is the
        // MEDIUM match.
        List<String> order = set.stream().map(pm -> pm.getName() + pm.getLocation()).toList();
        assertEquals(List.of("a1", "a5", "a9", "b1"), order);
    }

    @Test
    void digestsSeparateMatchesOnlyWhenBothHaveOne() {
        PatternMatchResult x = match("a", 1, Confidence.HIGH);
        PatternMatchResult y = match("a", 1, Confidence.HIGH);
        // With no digests, equal name, confidence and location compare as 0, so a TreeSet would
        // keep only one of the two.
        assertEquals(0, x.compareTo(y));

        x.setMatchingTextDigest(new HashDigest("aaa"));
        // A digest on only one side does not separate them, in either direction.
        assertEquals(0, x.compareTo(y));
        assertEquals(0, y.compareTo(x));

        y.setMatchingTextDigest(new HashDigest("bbb"));
        // Once both carry digests, the digests decide the order, and "aaa" sorts before "bbb".
        assertTrue(x.compareTo(y) < 0);
        assertTrue(y.compareTo(x) > 0);
    }

    @Test
    void digestPrintsAsItsHashSoBothKeyFormsAgree() {
        // The digest prints as its hash, and two digests with the same hash are equal, so a map
        // keyed by the digest and one keyed by its string agree.
        HashDigest d = new HashDigest("abc123");
        assertEquals(d.hash(), String.valueOf(d));
        assertEquals(new HashDigest("abc123"), d);
    }

    @Test
    void displayStringCountsRepeatedPatternAndConfidence() {
        // An empty list and a null list both give an empty string rather than failing.
        assertEquals("", PatternMatchResult.getPatternMatchesAsDisplayString(List.of()));
        assertEquals("", PatternMatchResult.getPatternMatchesAsDisplayString(null));

        // One match gives the singular "Pattern: " prefix, with no count and no trailing tab.
        assertEquals("Pattern: a display : Confidence HIGH",
                PatternMatchResult.getPatternMatchesAsDisplayString(List.of(match("a", 1, Confidence.HIGH))));

        String two = PatternMatchResult.getPatternMatchesAsDisplayString(
                List.of(match("a", 1, Confidence.HIGH), match("a", 2, Confidence.HIGH)));
        // Matches with the same display name and confidence fold into one entry with the count in
        // brackets. With more than one match the prefix is "Patterns: ", and each entry ends with
        // a tab.
        assertEquals("Patterns: a display : Confidence HIGH(2)\t", two);

        String mixed = PatternMatchResult.getPatternMatchesAsDisplayString(
                List.of(match("a", 1, Confidence.HIGH), match("a", 2, Confidence.LOW)));
        assertTrue(mixed.startsWith("Patterns: "));
        assertTrue(mixed.contains("a display : Confidence HIGH"));
        assertTrue(mixed.contains("a display : Confidence LOW"));
        // A different confidence makes separate entries, each seen once, so no count in brackets
        // appears.
        assertFalse(mixed.contains("("));
    }
}
