/*
 * Checks patterns that look at a file's name and metadata rather than its text. Each test builds a
 * pattern with a PatternFactory create method and hands it to match. The result list shows which
 * names or metadata values it accepts.
 */
package com.zenrelix.ascema.patternmatching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.patterns.MIPLabelPattern.MipIdAndLabel;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Patterns over a file's name and metadata, each rebuilt from its serialised name and run through
 * Matcher.getResult.
 */
class MatcherFileAndMetadataPatternsTest {

    /**
     * The body text contains none of the searched names or values, so any match must come from the
     * file name or the metadata.
     */
    private static final String TEXT = "Some ordinary text of the file.";

    /**
     * Rebuilds the pattern from getName() with empty context words, so each test also proves that
     * the pattern survives that round trip. orElseThrow fails the test if the name does not
     * deserialise.
     */
    private static List<PatternMatchResult> match(IDisplayPattern made, String filename, Map<String, String> metadata) {
        IPatternCheck pat = PatternFactory.deserialisePattern(made.getName(), PatternContextWords.empty()).orElseThrow();
        return Matcher.getResult(filename, TEXT, metadata, new PatternCheckCollection(pat));
    }

    @Test
    void filenamePatternMatchesTheWholeNameIgnoringCase() {
        IDisplayPattern sheets = PatternFactory.createFilenamePattern("budget*.xls?").orElseThrow();

        // "Budget-2024.XLSX" matches: case is ignored and ? stands for the final X. The matching
        // text is the whole name.
        List<PatternMatchResult> res = match(sheets, "Budget-2024.XLSX", Map.of());
        assertEquals(1, res.size());
        assertEquals("Budget-2024.XLSX", res.get(0).getMatchingText());

        // Both fail because the glob must cover the whole name: extra ".bak" at the end and "old "
        // at the start.
        assertEquals(0, match(sheets, "budget-2024.xlsx.bak", Map.of()).size());
        assertEquals(0, match(sheets, "old budget.xlsx", Map.of()).size());
    }

    @Test
    void metadataPatternMatchesKeyAndOneOfTheValues() {
        IDisplayPattern author = PatternFactory.createMetadataPattern("Author", "Jane Smith");

        // The key "meta:author" is accepted for "Author", and the value list split on ";" yields
        // "jane smith", which matches ignoring case. The matching text is the lower-cased key,
        // then "=", then that value.
        List<PatternMatchResult> res = match(author, "a.docx", Map.of("meta:author", "Bob Jones; jane smith"));
        assertEquals(1, res.size());
        assertEquals("author=jane smith", res.get(0).getMatchingText());

        // No match when only a different value is present, or when the right value sits under an
        // unrelated key.
        assertEquals(0, match(author, "a.docx", Map.of("meta:author", "Bob Jones")).size());
        assertEquals(0, match(author, "a.docx", Map.of("title", "Jane Smith")).size());
    }

    @Test
    void mipLabelPatternMatchesOnlyItsLabels() {
        MipIdAndLabel secret = new MipIdAndLabel();
        // The id is what the metadata key "MSIP_Label_<id>_Name" must contain for the label to
        // match.
        secret.id = "3f2a-77c1";
        secret.label = "Secret";
        IDisplayPattern labels = PatternFactory.createMipsLabelPattern("Secret files", List.of(secret));

        List<PatternMatchResult> res = match(labels, "a.docx", Map.of("MSIP_Label_3f2a-77c1_Name", "Secret"));
        assertEquals(1, res.size());
        assertEquals("Secret", res.get(0).getMatchingText());
        // The surrounding text joins the pattern's display name and the matched label in
        // parentheses.
        assertEquals("Secret files (Secret)", res.get(0).getSurroundingText());

        assertEquals(0, match(labels, "a.docx", Map.of("MSIP_Label_9999-0000_Name", "Public")).size());
    }

    @Test
    void specificEmailPatternMatchesSenderGlobs() {
        // Only the first list, the sender globs, is filled; the other lists are empty and the last
        // argument is null.
        IDisplayPattern board = PatternFactory.createSpecificEmailPattern("Board", List.of("*@board.example.com"),
                List.of(), List.of(), null).orElseThrow();

        List<PatternMatchResult> res = match(board, "mail.eml", Map.of(
                "Message:From-Email", "chair@board.example.com",
                "Message:To-Email", "staff@example.com"));
        assertEquals(1, res.size());
        assertEquals("chair@board.example.com", res.get(0).getMatchingText());
        // The display name gets "(From)" to show which address field matched.
        assertEquals("Board(From)", res.get(0).getDisplayName());

        // a board address among the recipients is not a board sender
        assertEquals(0, match(board, "mail.eml", Map.of(
                "Message:From-Email", "someone@example.com",
                "Message:To-Email", "staff@example.com, chair@board.example.com")).size());
    }
}
