/*
 * Checks that FileInfoCache decides whether to parse a file again from its size and last-modified
 * time alone, never its content, and that a zero-byte file yields nothing. Both tests take their
 * cache from getCacheForTesting and an ExtensionMatcher the tests expect to let .txt through. They
 * read the attributes afresh on every call, so the cache always compares against the file's
 * current size and time, and they pass an error callback that ignores every report.
 * TestWorkingFolder.ensure runs once before either test so that a working folder is set first.
 */
package com.zenrelix.ascema.agent.filesystem.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.agent.TestWorkingFolder;
import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's file cache: a file whose modified time and size are unchanged is not parsed again,
 * one that changed is.
 */
class FileInfoCacheTest {

    /**
     * Ignores all four kinds of error report; neither test expects one, and nothing here records
     * them.
     */
    private static final IIterationErrorsCallback NO_ERRORS = new IIterationErrorsCallback() {
        @Override
        public void onUnprocessable(UnprocessableFileException ex, String link) {
        }

        @Override
        public void onPasswordProtected(String path, String link, String message) {
        }

        @Override
        public void onNoCloudConnection(String reason) {
        }

        @Override
        public void onServerFiveHundred(String path, String message, NamedArea area) {
        }
    };

    @TempDir
    Path dir;

    @BeforeAll
    static void workingFolder() {
        TestWorkingFolder.ensure();
    }

    @Test
    void skipsUnchangedFileAndRescansChangedOne() throws Exception {
        FileInfoCache cache = FileInfoCache.getCacheForTesting();
        ExtensionMatcher all = new ExtensionMatcher(true, Set.of());
        Path file = dir.resolve("notes.txt");
        Files.writeString(file, "alpha secret text");
        // A fixed stamp, put back after each rewrite, so that only the content differs between the
        // first two reads.
        FileTime stamp = FileTime.fromMillis(1_700_000_000_000L);
        Files.setLastModifiedTime(file, stamp);

        // First read: nothing is cached for the file yet, so it is parsed and its text holds
        // alpha.
        assertTrue(text(cache, all, file).contains("alpha"));

        // same size and modified time: the cached parse is used, not the new content
        Files.writeString(file, "bravo secret text");
        // writeString gives the file a new modified time, so the old stamp must be restored;
        // "bravo secret text" has the same 17 characters as "alpha secret text", so the size
        // matches as well.
        Files.setLastModifiedTime(file, stamp);
        // The cache still answers with the old parse, which shows it does not reread content while
        // size and time both match.
        assertTrue(text(cache, all, file).contains("alpha"));

        // a new modified time: the file is parsed again
        Files.setLastModifiedTime(file, FileTime.fromMillis(stamp.toMillis() + 60_000));
        // Same 17-character size, one minute later: the changed time alone forces a new parse; the
        // text is the failure message if the assertion fails.
        String rescanned = text(cache, all, file);
        assertTrue(rescanned.contains("bravo"), rescanned);

        // so is one whose size changed
        Files.writeString(file, "charlie secret text, longer");
        // The time is set to exactly the one cached by the previous read, so only the size differs
        // (27 characters instead of 17), and that alone must force a new parse.
        Files.setLastModifiedTime(file, FileTime.fromMillis(stamp.toMillis() + 60_000));
        assertTrue(text(cache, all, file).contains("charlie"));
    }

    @Test
    void emptyFileIsNeitherParsedNorCached() throws Exception {
        FileInfoCache cache = FileInfoCache.getCacheForTesting();
        Path file = Files.createFile(dir.resolve("empty.txt"));
        // A file of zero bytes makes getFileInfo return an empty Optional instead of a FileInfo.
        assertEquals(false, cache.getFileInfo(file, attrs(file), new ExtensionMatcher(true, Set.of()), false, NO_ERRORS)
                .isPresent());
    }

    private static String text(FileInfoCache cache, ExtensionMatcher all, Path file) throws Exception {
        // orElseThrow fails the test whenever the cache returns nothing for a file that should
        // have been parsed.
        FileInfo fi = cache.getFileInfo(file, attrs(file), all, false, NO_ERRORS).orElseThrow();
        // Joins the text of every sub-part, so a word is found whichever part the parser put it
        // in.
        return fi.getSubParts().stream().map(FileInfoSubPart::getText).collect(Collectors.joining(" "));
    }

    private static BasicFileAttributes attrs(Path file) throws Exception {
        return Files.readAttributes(file, BasicFileAttributes.class);
    }
}
