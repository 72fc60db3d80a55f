package com.zenrelix.ascema.core.jobrunner.pauseresume;

import java.io.Serializable;

/**
 * Counts the files (or items) searched and their bytes. Not thread safe: the owning search state
 * guards it.
 */
public class ProgressAccumulator implements Serializable {

    /**
     * Changing this value stops states saved by an earlier run of the agent from loading.
     */
    private static final long serialVersionUID = 1L;

    private long totalFiles = 0;
    private long totalSize = 0;

    public void add(long size) {
        totalFiles++;
        // Each call counts one file whatever its size, e.g. an empty file adds 1 file and 0 bytes.
        totalSize += size;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
