/*
 * Carries the SyncFolder list for a device. The list is stored as passed, so getFolders returns
 * the same instance, which may be empty or null.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

public class SyncFoldersEvent {
    private final String deviceId;
    private final List<SyncFolder> folders;

    public SyncFoldersEvent(String deviceId, List<SyncFolder> folders) {
        this.deviceId = deviceId;
        this.folders = folders;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<SyncFolder> getFolders() {
        return folders;
    }
}
