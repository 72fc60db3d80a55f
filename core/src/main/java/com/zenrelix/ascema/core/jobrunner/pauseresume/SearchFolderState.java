package com.zenrelix.ascema.core.jobrunner.pauseresume;

import java.io.Serializable;
import java.util.HashSet;

/**
 * The place reached in one root of a search (a folder, a service desk, a repository...): whether
 * it has been searched to its end, what has been counted, and, while it is being searched, which
 * folders and files below it are done, so a search that stopped part way skips them when it
 * carries on.
 *
 * <p>A folder is marked done once everything below it is; its own entries are then dropped, so
 * the state stays small. Access is guarded by the lock of the search state it belongs to, which
 * is also held while the state is saved.
 */
public class SearchFolderState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The owner's lock guards the fields that change. It is the same lock that is held while the
     * state is saved.
     */
    private SearchState owner;
    private String name;
    private boolean folderSearchFinished = false;
    private ProgressAccumulator progress = new ProgressAccumulator();
    private HashSet<String> doneFolders = new HashSet<>();
    private HashSet<String> doneFiles = new HashSet<>();

    /**
     * For deserialisers that build objects field by field.
     */
    private SearchFolderState() {
    }

    SearchFolderState(SearchState owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the root has been searched to its end.
     */
    public boolean isComplete() {
        synchronized (owner) {
            return folderSearchFinished;
        }
    }

    /**
     * A root searched to its end no longer needs its done folders and files.
     *
     * @param finished false to have the root searched again when the search carries on
     */
    public void setFolderSearchFinished(boolean finished) {
        synchronized (owner) {
            folderSearchFinished = finished;
            if (finished) {
                doneFolders.clear();
                doneFiles.clear();
            }
        }
        // The owner is told about any change, including finished being set back to false so the
        // root is searched again.
        owner.folderStateChanged();
    }

    /**
     * Counts an item searched.
     */
    public void fileProcessed(long size) {
        synchronized (owner) {
            progress.add(size);
        }
        owner.fileProcessed();
    }

    /**
     * Counts a file searched and marks it done.
     */
    public void fileProcessed(String path, long size) {
        synchronized (owner) {
            progress.add(size);
            doneFiles.add(path);
        }
        owner.fileProcessed();
    }

    /**
     * Whether the file or folder was searched before the search stopped, itself or as part of a
     * folder marked done.
     */
    public boolean isDone(String path) {
        synchronized (owner) {
            // A finished root counts every path as done. An exact entry is checked first, because
            // it needs no scan.
            if (folderSearchFinished || doneFiles.contains(path) || doneFolders.contains(path)) {
                return true;
            }
            // Otherwise every done folder is scanned. folderDone drops folders that lie below
            // another done folder, which keeps this set short.
            for (String folder : doneFolders) {
                if (isBelow(path, folder)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Marks a folder done, once all below it is done.
     */
    public void folderDone(String path) {
        synchronized (owner) {
            // The folder's own entry now covers all below it, e.g. marking /data/a drops
            // /data/a/b.txt and /data/a/c.
            doneFiles.removeIf(p -> isBelow(p, path));
            doneFolders.removeIf(p -> isBelow(p, path));
            doneFolders.add(path);
        }
    }

    ProgressAccumulator getProgress() {
        return progress;
    }

    /**
     * E.g. /data/a/b.txt is below /data and /data/a, but not below /dat.
     */
    private static boolean isBelow(String path, String folder) {
        // A path is never below itself.
        if (!path.startsWith(folder) || path.length() == folder.length()) {
            return false;
        }
        // A folder that ends in a separator, such as / or C:\, holds every longer path that starts
        // with it.
        if (folder.endsWith("/") || folder.endsWith("\\")) {
            return true;
        }
        // Both separators are accepted, so C:\data\x.txt is below C:\data just as /data/x.txt is
        // below /data.
        char next = path.charAt(folder.length());
        return next == '/' || next == '\\';
    }
}
