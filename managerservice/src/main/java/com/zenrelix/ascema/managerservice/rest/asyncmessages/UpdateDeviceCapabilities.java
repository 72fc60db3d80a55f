/*
 * Builds a DEVICE_CAPABILITIES message from a sync-folders event. It keeps the device id and only
 * the display name of each sync folder, in the order the event lists them.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.managerevents.SyncFoldersEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateDeviceCapabilities  extends BaseMessage implements Serializable{ 
    
    private static final long serialVersionUID = 1L;
    private final String deviceId;
    private final List<String> syncfolders;
            
    public UpdateDeviceCapabilities(SyncFoldersEvent ev) {
        super(AsyncMessageType.DEVICE_CAPABILITIES);
        this.deviceId = ev.getDeviceId();
        // A fresh list of names is built, so the message holds no SyncFolder objects; an event
        // with no folders yields an empty list.
        this.syncfolders = new ArrayList<>();
        for(SyncFolder sf: ev.getFolders()){
            this.syncfolders.add(sf.getDisplayName());
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getSyncfolders() {
        return syncfolders;
    }
}
