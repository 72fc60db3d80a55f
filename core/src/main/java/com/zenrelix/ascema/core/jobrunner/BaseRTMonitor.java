package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

/**
 * Watches a platform for items changed while a real time protection job runs, and hands those
 * the search looks into to the job. Runs until stopped.
 */
public abstract class BaseRTMonitor extends BaseItemChecker {

    /**
     * Unlike an iterator, it has no folder state, so nothing of its place is saved.
     */
    protected BaseRTMonitor(SearchFilterCommon searchCommon) {
        super(searchCommon);
    }
}
