package com.zenrelix.ascema.usbdrivedectector;

import java.io.File;
import java.util.Objects;

/**
 * A removable drive mounted on this device: the folder it is mounted at and its name.
 */
public class USBStorageDevice {

    private final File rootDirectory;
    private final String deviceName;

    public USBStorageDevice(File rootDirectory, String deviceName) {
        this.rootDirectory = rootDirectory;
        this.deviceName = deviceName;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean canRead() {
        return rootDirectory.canRead();
    }

    /**
     * Drives are compared by mount point, so the detector can tell which came and went.
     */
    @Override
    public boolean equals(Object o) {
        // Only the mount point is compared, so two drives with the same root but different names
        // are equal.
        return o instanceof USBStorageDevice other && rootDirectory.equals(other.rootDirectory);
    }

    @Override
    public int hashCode() {
        // Hashes only the field that equals compares, so hash sets and maps agree with equals.
        return Objects.hashCode(rootDirectory);
    }
}
