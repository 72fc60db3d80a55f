/*
 * Tells listeners which DeviceType a device now has. Only the new type is held, not the previous
 * one.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

public class DeviceTypeChangeEvent {
    private final String deviceId;
    private final DeviceType type;

    public DeviceTypeChangeEvent(String deviceId, DeviceType type) {
        this.deviceId = deviceId;
        this.type = type;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }


}
