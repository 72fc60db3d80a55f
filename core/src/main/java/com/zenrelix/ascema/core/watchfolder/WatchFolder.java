package com.zenrelix.ascema.core.watchfolder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Watches a folder and every folder below it, and tells the callback of the files created,
 * changed and deleted there, until stopped. Runs on a thread of its own.
 *
 * <p>By default the operating system's notices are used. A file is reported once it has been
 * left alone for a second, so a file being written is reported once, whole, and a file created
 * and then written is reported as new. A folder created (or moved in) is watched too, and the
 * files already in it are reported as new. Otherwise, the folder is looked at every few seconds.
 */
public class WatchFolder implements Runnable {

    private static final Logger LOG = Logger.getLogger(WatchFolder.class.getName());

    /**
     * How long a file must be left alone before it is reported.
     */
    static final long SETTLE_MS = 1000;
    /**
     * In polling mode a change is seen up to this long after it happens, and with no settle wait.
     */
    static final long POLL_INTERVAL_MS = 5000;

    private final Path root;
    private final IWatchFolderCallback callback;
    private final boolean usePolling;
    /**
     * Volatile because stop() runs on another thread than run().
     */
    private volatile boolean stopped = false;
    private volatile WatchService watchService = null;

    /**
     * Used only on the watching thread, so no lock is needed.
     */
    private final Map<WatchKey, Path> keys = new HashMap<>();
    /**
     * Changes not yet reported, by path, oldest first, with when each path last changed.
     */
    private final LinkedHashMap<Path, Change> pending = new LinkedHashMap<>();

    private enum Kind {
        NEW, MODIFIED, DELETED
    }

    private record Change(Kind kind, long time) {
    }

    public WatchFolder(Path root, IWatchFolderCallback callback, boolean usePolling) {
        this.root = root;
        this.callback = callback;
        this.usePolling = usePolling;
    }

    public Path getRoot() {
        return root;
    }

    /**
     * Stops watching soon; does not wait for the thread to end.
     */
    public void stop() {
        // Set before closing, so the loop sees the flag whether it wakes from its poll or from the
        // close.
        stopped = true;
        WatchService ws = watchService;
        if (ws != null) {
            try {
                ws.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, null, ex);
            }
        }
    }

    @Override
    public void run() {
        // The root is in the thread's name, so logs and thread dumps show which folder it watches.
        Thread.currentThread().setName("Watch " + root);
        try {
            if (usePolling) {
                poll();
            } else {
                watch();
            }
        } catch (IOException | UncheckedIOException ex) {
            LOG.log(Level.WARNING, "Cannot watch {0}: {1}", new Object[]{root, ex.getMessage()});
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; the watch ends either way.
            Thread.currentThread().interrupt();
        }
        LOG.log(Level.INFO, "Stopped watching {0}", root);
    }

    private void watch() throws IOException, InterruptedException {
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            // Stored before stopped is checked. A stop() that ran before this line is caught by
            // the check, and one that runs after it closes this service.
            watchService = ws;
            if (stopped) {
                return;
            }
            register(root, false);
            while (!stopped) {
                // Waits at most half the settle time, so settled changes are reported within about
                // 1.5 s even when no new events come.
                WatchKey key = ws.poll(SETTLE_MS / 2, TimeUnit.MILLISECONDS);
                if (key != null) {
                    handle(key);
                }
                reportSettled();
            }
        } catch (ClosedWatchServiceException ex) {
            // stopped
        }
    }

    private void handle(WatchKey key) {
        Path dir = keys.get(key);
        for (WatchEvent<?> event : key.pollEvents()) {
            // An overflow carries no path to report, and events for an unmapped key have no folder
            // to resolve against.
            if (dir == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                continue;
            }
            Path child = dir.resolve((Path) event.context());
            long now = System.currentTimeMillis();
            // A delete replaces any pending change, so a file created and deleted within a second
            // is reported only as deleted.
            if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                pending.put(child, new Change(Kind.DELETED, now));
            } else if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                // Only creation needs a registration, since an existing folder's own key already
                // covers its contents.
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    register(child, true);
                }
            } else {
                // Removing first moves the path to the end of the map.
                Change before = pending.remove(child);
                // NEW stays NEW through later modifies. A create or modify after a pending DELETED
                // also counts as new, since the file came back.
                boolean isNew = event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                        || (before != null && before.kind() != Kind.MODIFIED);
                pending.put(child, new Change(isNew ? Kind.NEW : Kind.MODIFIED, now));
            }
        }
        // A key that cannot be reset belongs to a folder that is gone or unreachable.
        if (!key.reset()) {
            keys.remove(key);
        }
    }

    /**
     * Watches the folder and those below it.
     *
     * @param reportFiles report the files found as new, for a folder that has just come
     */
    private void register(Path dir, boolean reportFiles) {
        // Files.walk does not follow links by default, so a linked folder is neither watched twice
        // nor looped into.
        try (Stream<Path> all = Files.walk(dir)) {
            all.forEach(p -> {
                try {
                    if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                        keys.put(p.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), p);
                    } else if (reportFiles) {
                        // Files already inside a folder that has just arrived get no create events
                        // of their own, so they are queued as new here.
                        pending.put(p, new Change(Kind.NEW, System.currentTimeMillis()));
                    }
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "Cannot watch {0}: {1}", new Object[]{p, ex.getMessage()});
                }
            });
        } catch (IOException | UncheckedIOException ex) {
            LOG.log(Level.INFO, "Cannot watch {0}: {1}", new Object[]{dir, ex.getMessage()});
        }
    }

    private void reportSettled() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Path, Change>> it = pending.entrySet().iterator();
        // stopped is checked for each entry, so a long backlog does not hold up a stop.
        while (it.hasNext() && !stopped) {
            Map.Entry<Path, Change> e = it.next();
            // This uses continue, not break: a delete put over an existing entry keeps that
            // entry's place, so later entries may be older.
            if (now - e.getValue().time() < SETTLE_MS) {
                continue;
            }
            // The entry is removed before the callback runs, so each settled change is reported
            // once.
            it.remove();
            report(e.getKey(), e.getValue().kind());
        }
    }

    private void report(Path path, Kind kind) {
        if (kind == Kind.DELETED) {
            callback.processDelete(path);
            return;
        }
        BasicFileAttributes attrs;
        try {
            // Read after settling, so the size and times are those of the finished file.
            attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException ex) {
            // gone again, or not readable
            return;
        }
        // Folders, links and special files are not reported as new or modified; deletions are
        // reported for any path.
        if (!attrs.isRegularFile()) {
            return;
        }
        if (kind == Kind.NEW) {
            callback.processNew(path, attrs);
        } else {
            callback.processModify(path, attrs);
        }
    }

    private void poll() throws IOException, InterruptedException {
        // The observer compares snapshots of the tree, so a change is seen at the next check, not
        // as it happens.
        FileAlterationObserver observer = FileAlterationObserver.builder().setFile(root.toFile()).get();
        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                report(file.toPath(), Kind.NEW);
            }

            @Override
            public void onFileChange(File file) {
                report(file.toPath(), Kind.MODIFIED);
            }

            @Override
            public void onFileDelete(File file) {
                report(file.toPath(), Kind.DELETED);
            }
        });
        try {
            // Takes the first snapshot, so files already present are not reported as new.
            observer.initialize();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        while (!stopped) {
            // Sleeps first, so the first check comes one interval after start, and a stop is
            // noticed only after the current sleep.
            Thread.sleep(POLL_INTERVAL_MS);
            observer.checkAndNotify();
        }
    }
}
