package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Kind of area real-time protection watches on an endpoint. Stored by name with the area of each
 * result.
 */
public enum RTProtectAreaType {
    /**
     * Not an endpoint area: a cloud area, or no area at all.
     */
    NONE,
    /**
     * A cloud service's sync folder on the endpoint. Renaming a constant breaks areas stored under
     * the old name.
     */
    SYNC_FOLDER,
    /**
     * A special folder, such as the desktop or a folder at a given path.
     */
    FOLDER,
    /**
     * A removable drive, such as a USB stick.
     */
    EXTERNAL_STORAGE
}
