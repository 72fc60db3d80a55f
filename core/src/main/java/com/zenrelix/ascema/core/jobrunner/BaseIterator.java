package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

/**
 * Goes through one root of a search (a folder, a service desk, a repository...), keeping its
 * place in the root's state so a search that stopped carries on where it was.
 */
public abstract class BaseIterator extends BaseItemChecker {

    protected final int sleepBetweenFilesMs;
    /**
     * The place reached in the root.
     */
    protected final SearchFolderState searchState;

    /**
     * @param sleepBetweenFilesMs how long to wait after each file, so a low priority search
     * leaves the machine to its user
     */
    protected BaseIterator(int sleepBetweenFilesMs, SearchFilterCommon searchCommon, SearchFolderState searchState) {
        super(searchCommon);
        this.sleepBetweenFilesMs = sleepBetweenFilesMs;
        this.searchState = searchState;
    }

    /**
     * What the root is called in the log, e.g. a folder's path or a desk's name.
     */
    public abstract String getLoggingName();

    /**
     * Waits the time set between files; an interrupt stops the iterator.
     */
    protected void sleepBetweenFiles() {
        // Zero or less means no wait. The higher priorities get 0.
        if (sleepBetweenFilesMs <= 0) {
            return;
        }
        try {
            Thread.sleep(sleepBetweenFilesMs);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so code further up still sees it. stop ends the
            // iteration at its next check.
            Thread.currentThread().interrupt();
            stop = true;
        }
    }
}
