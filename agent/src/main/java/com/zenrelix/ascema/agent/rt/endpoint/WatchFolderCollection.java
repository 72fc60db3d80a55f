/*
 * Keeps one running WatchFolder per root folder and adds or removes them to match a requested list
 * of roots. Each WatchFolder is started on its own new thread when added, and is stopped and
 * dropped from the shared list when its root is no longer requested. The list is the only state,
 * and it is what updateRoots compares against.
 */
package com.zenrelix.ascema.agent.rt.endpoint;

import com.zenrelix.ascema.core.watchfolder.IWatchFolderCallback;
import com.zenrelix.ascema.core.watchfolder.WatchFolder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WatchFolderCollection 
{
    private static final Logger LOG = Logger.getLogger(WatchFolderCollection.class.
            getName());

    /**
     * One entry per watched root; add and remove keep it in step with the threads started and
     * stopped.
     */
    private final List<WatchFolder> watchFolders = new ArrayList();

    void stopAll()
    {
        for (WatchFolder w : watchFolders)
        {
            w.stop();
        }
        // After clearing, a later updateRoots sees every requested root as new and starts it
        // again.
        watchFolders.clear();
    }

    void updateRoots(List<Path> roots, IWatchFolderCallback callback)
    {
        // Snapshot of the roots as they were on entry, so both diffs and the added-roots loop see
        // the same baseline.
        List<Path> existingRoots = new ArrayList();
        List<Path> added = new ArrayList();
        List<Path> removed = new ArrayList();

        for (WatchFolder w : watchFolders)
        {
            existingRoots.add(w.getRoot());
        }
        for (Path p : roots)
        {
            if (!existingRoots.contains(p))
            {
                added.add(p);
            }
        }
        // Matching uses Path equality, so the same folder written two ways, such as "/a/b" and
        // "/a/./b", counts as two different roots.
        for (Path p : existingRoots)
        {
            if (!roots.contains(p))
            {
                removed.add(p);
            }
        }

        // Removals run before additions, so stopped watchers are gone before new ones start.
        for (Path rem : removed)
        {
            remove(rem);
        }
        for (Path add : added)
        {
            boolean found = false;
            for (Path exist : existingRoots)
            {
                if (add.startsWith(exist))
                {
                    add(add, callback);
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                add(add, callback);
            }
        }
    }

    private WatchFolder add(Path root, IWatchFolderCallback callback)
    {
        // The callback decides per root whether the WatchFolder polls instead of using native
        // change events.
        boolean usePolling = callback.needToUsePolling(root);
        WatchFolder wf = new WatchFolder(root, callback, usePolling);
        // The thread is not kept; the watcher is stopped only through its stop method.
        Thread t = new Thread(wf);
        t.start();
        LOG.log(Level.INFO, "watch {0}", root);
        watchFolders.add(wf);
        return wf;
    }

    private void remove(Path rootToRemove)
    {
        ListIterator<WatchFolder> iter = watchFolders.listIterator();
        while (iter.hasNext())
        {
            WatchFolder w = iter.next();
            Path root = w.getRoot();
            // The whole list is scanned, so every entry with this root is stopped, and removal
            // goes through the iterator to avoid ConcurrentModificationException.
            if (root.equals(rootToRemove))
            {
                LOG.log(Level.INFO, "stop watching {0}", rootToRemove);
                w.stop();
                iter.remove();                
            }
        }
    }
}
