package com.zenrelix.ascema.endpointcommon.messages;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.util.List;

/**
 * The agent reports one of its capabilities: either its sync folders or the database drivers it
 * has. The other one is null.
 */
public class DeviceCapabilitesMessage extends AgentMessageBase {

    private static final long serialVersionUID = 1L;

    private List<SyncFolder> syncFolders;
    private String dbDrivers;

    /**
     * Needed for JSON reading.
     */
    private DeviceCapabilitesMessage() {
    }

    /**
     * Passing a bare null to either constructor needs a cast to pick one, and it leaves both has
     * methods false.
     */
    public DeviceCapabilitesMessage(String deviceId, List<SyncFolder> syncFolders) {
        super(deviceId, AgentMessageType.UPDATE_DEVICE_CAPABILITES);
        this.syncFolders = syncFolders;
    }

    public DeviceCapabilitesMessage(String deviceId, String dbDrivers) {
        super(deviceId, AgentMessageType.UPDATE_DEVICE_CAPABILITES);
        this.dbDrivers = dbDrivers;
    }

    /**
     * An empty list still counts as having sync folders; only null does not.
     */
    public boolean hasSyncFolders() {
        return syncFolders != null;
    }

    public List<SyncFolder> getSyncFolders() {
        return syncFolders;
    }

    public boolean hasDbDrivers() {
        return dbDrivers != null;
    }

    public String getDbDrivers() {
        return dbDrivers;
    }
}
