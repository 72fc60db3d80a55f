package com.zenrelix.ascema.core.watchfolder;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Told of the changes to the files under a watched folder.
 */
public interface IWatchFolderCallback {

    /**
     * Called on the watcher's thread, only for regular files; attrs are read without following
     * links.
     */
    void processNew(Path path, BasicFileAttributes attrs);

    void processModify(Path path, BasicFileAttributes attrs);

    /**
     * A file or folder was deleted or moved away.
     */
    void processDelete(Path path);

    /**
     * Whether the folder is watched by looking at it every few seconds rather than by the
     * operating system's notices, which do not come for every kind of drive (network shares,
     * removable drives, some sync folders).
     */
    boolean needToUsePolling(Path root);
}
