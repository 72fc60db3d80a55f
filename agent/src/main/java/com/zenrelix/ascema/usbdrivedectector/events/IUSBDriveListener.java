package com.zenrelix.ascema.usbdrivedectector.events;

/**
 * Told when a removable drive is connected or removed.
 */
public interface IUSBDriveListener {

    /**
     * Receives the drive together with whether it was connected or removed.
     */
    void usbDriveEvent(USBStorageEvent event);
}
