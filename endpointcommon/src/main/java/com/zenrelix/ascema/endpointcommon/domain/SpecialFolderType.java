package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Kind of folder protected in real time on an endpoint. The agent finds the folders of the
 * well-known types itself (one per logged-in user for the desktop and documents); OTHER is the
 * folder at a path the user gave.
 *
 * <p>Stored by name in real-time commands, and offered to clients by display name.
 */
public enum SpecialFolderType {
    /**
     * Commands store the constant names, so renaming a constant breaks them. The display names are
     * only what clients see.
     */
    DESKTOP("Desktop"),
    DOCUMENTS("Documents"),
    /**
     * The folders the machine shares on the network.
     */
    SHARED("Shared folders"),
    OTHER("Other");

    private final String displayName;

    SpecialFolderType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
