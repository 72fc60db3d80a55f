package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Goes through a folder on this device and every folder below it, and hands each file within the
 * search's dates to the handler: a file whose extension is searched for its content, one whose
 * extension is not but whose name matches a file name pattern for its name only. Links are not
 * followed, so a link back up the tree cannot make it loop.
 *
 * <p>It keeps its place in the root's state: each file handled, and each folder once all below it
 * is, is marked done, and what is done is passed over when a stopped search carries on. The file
 * being handled when the iterator is stopped is not marked, so it is handled again. A folder that
 * cannot be read counts as done.
 */
public class FolderIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(FolderIterator.class.getName());

    /**
     * Searches one file.
     */
    @FunctionalInterface
    public interface IFileHandler {

        /**
         * @param onlyFileNamePatterns only the file's name is to be checked, not its content
         */
        void handle(Path file, BasicFileAttributes attrs, boolean onlyFileNamePatterns);
    }

    private final Path root;
    private final Predicate<Path> skipFolder;
    private final IFileHandler handler;

    /**
     * @param skipFolder tells which folders below the root are left out, with all below them
     */
    public FolderIterator(Path root, int sleepBetweenFilesMs, SearchFilterCommon searchCommon,
            SearchFolderState searchState, Predicate<Path> skipFolder, IFileHandler handler) {
        super(sleepBetweenFilesMs, searchCommon, searchState);
        this.root = root;
        this.skipFolder = skipFolder;
        this.handler = handler;
    }

    @Override
    public String getLoggingName() {
        return root.toString();
    }

    @Override
    public void run() {
        // A root that was searched to its end is skipped whole, so a search that carries on does
        // not count its files a second time.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already searched {0}", getLoggingName());
            return;
        }
        LOG.log(Level.INFO, "Start search of {0}", getLoggingName());
        walk(root);
        // Only a walk that was not stopped marks the root finished. Marking it finished clears the
        // done folders and files, so a stopped walk must keep them.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
            LOG.log(Level.INFO, "Finished search of {0}", getLoggingName());
        } else {
            LOG.log(Level.INFO, "Stopped search of {0}", getLoggingName());
        }
    }

    private void walk(Path dir) {
        String key = dir.toString();
        // A folder that is marked done, or lies below one, is passed over together with all its
        // entries.
        if (searchState.isDone(key)) {
            return;
        }
        List<Path> entries;
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting makes every run go through a folder in the same order. The try block closes
            // the listing and frees the folder handle.
            entries = list.sorted().collect(Collectors.toList());
        } catch (IOException | UncheckedIOException | SecurityException ex) {
            // The folder is treated as empty, so it is still marked done below.
            LOG.log(Level.INFO, "Cannot read folder {0}: {1}", new Object[]{key, ex.getMessage()});
            entries = List.of();
        }
        for (Path entry : entries) {
            if (stop) {
                return;
            }
            BasicFileAttributes attrs;
            try {
                // With NOFOLLOW_LINKS a link is neither a folder nor a regular file, so it is
                // neither walked nor visited.
                attrs = Files.readAttributes(entry, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException | SecurityException ex) {
                LOG.log(Level.FINE, "Cannot read {0}: {1}", new Object[]{entry, ex.getMessage()});
                // The entry is skipped. Once its folder is marked done, it is not tried again.
                continue;
            }
            if (attrs.isDirectory()) {
                // A skipped folder is never marked done itself. Its parent's mark covers it.
                if (!skipFolder.test(entry)) {
                    walk(entry);
                }
            } else if (attrs.isRegularFile()) {
                visit(entry, attrs);
            }
        }
        // A stop part way through leaves this folder open. Only its files that were handled are
        // marked, so the rest are handled when the search carries on.
        if (!stop) {
            searchState.folderDone(key);
        }
    }

    private void visit(Path file, BasicFileAttributes attrs) {
        String key = file.toString();
        if (searchState.isDone(key)
                || !datesOK(attrs.lastModifiedTime().toInstant(), attrs.creationTime().toInstant())) {
            return;
        }
        String name = file.getFileName().toString();
        boolean onlyFileNames = false;
        // A searched extension always wins: such a file has its content checked even if its name
        // also matches a pattern.
        if (!extensionMatcher.matches(name)) {
            if (!filenamePatternMatcher.matches(name)) {
                return;
            }
            onlyFileNames = true;
        }
        handler.handle(file, attrs, onlyFileNames);
        // If the stop came during handle, the file is not marked and the sleep is skipped, so
        // stopping is not held up.
        if (!stop) {
            searchState.fileProcessed(key, attrs.size());
            sleepBetweenFiles();
        }
    }
}
