package com.zenrelix.ascema.usbdrivedectector.events;

/**
 * What happened to a removable drive.
 */
public enum DeviceEventType {
    /**
     * Carried by each USBStorageEvent to say whether its drive came or went.
     */
    CONNECTED, REMOVED
}
