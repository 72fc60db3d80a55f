/*
 * Event value that carries a device id with its sync folders, fixed at construction and read back
 * unchanged through getters.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

public class UpdateDeviceCapabilitiesEvent {
    private final String deviceId;
    private final List<SyncFolder> syncFolders;

    public UpdateDeviceCapabilitiesEvent(String deviceId, List<SyncFolder> syncFolders) {
        this.deviceId = deviceId;
        this.syncFolders = syncFolders;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the same list reference that was passed to the constructor.
     */
    public List<SyncFolder> getSyncFolders() {
        return syncFolders;
    }
    
}
