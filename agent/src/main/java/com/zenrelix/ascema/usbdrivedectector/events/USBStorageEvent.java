/*
 * Pairs one removable drive with whether it was connected or removed, as the value handed to
 * IUSBDriveListener.usbDriveEvent; both fields are final, set once in the constructor and only
 * read back through the getters.
 */
package com.zenrelix.ascema.usbdrivedectector.events;

import com.zenrelix.ascema.usbdrivedectector.USBStorageDevice;

/**
 * A removable drive connected or removed.
 */
public class USBStorageEvent {

    private final USBStorageDevice storageDevice;
    private final DeviceEventType eventType;

    public USBStorageEvent(USBStorageDevice storageDevice, DeviceEventType eventType) {
        this.storageDevice = storageDevice;
        this.eventType = eventType;
    }

    public USBStorageDevice getStorageDevice() {
        return storageDevice;
    }

    public DeviceEventType getEventType() {
        return eventType;
    }
}
