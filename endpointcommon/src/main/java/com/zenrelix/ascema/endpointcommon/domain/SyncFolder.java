package com.zenrelix.ascema.endpointcommon.domain;

import java.util.Optional;

/**
 * Kind of cloud sync folder an agent can find on its machine. NONE marks a path in no sync folder.
 *
 * <p>Stored by name on device registrations, and offered to clients by display name.
 */
public enum SyncFolder {
    /**
     * NONE is a real value, so an empty result from fromDisplayName means the name was unknown,
     * not that there is no sync folder.
     */
    NONE("None"),
    ONE_DRIVE("OneDrive"),
    DROPBOX("Dropbox"),
    BOX("Box"),
    GDRIVE_PERSONAL("Google Drive Personal"),
    GDRIVE_BUSINESS("Google Drive Business"),
    ALFRESCO("Alfresco");

    private final String displayName;

    SyncFolder(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The sync folder with this display name, as clients send them back.
     */
    public static Optional<SyncFolder> fromDisplayName(String displayName) {
        for (SyncFolder sf : values()) {
            // An exact, case-sensitive match. A null or unknown name returns empty.
            if (sf.displayName.equals(displayName)) {
                return Optional.of(sf);
            }
        }
        return Optional.empty();
    }
}
