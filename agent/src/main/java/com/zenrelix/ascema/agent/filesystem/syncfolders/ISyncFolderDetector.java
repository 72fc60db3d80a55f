/*
 * Each detector returns found folder paths from getLocation, its kind from getType, and polling
 * defaults false.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

public interface ISyncFolderDetector {

    List<String> getLocation(boolean log);

    default boolean needToUsePolling() {
        return false;
    }

    SyncFolder getType();
}
