package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where a result was found, beyond its path: a cloud platform area (OneDrive, Jira...), or on an
 * endpoint a real-time protected area (a sync folder, a special folder or an external drive).
 *
 * <p>Immutable and compared by value: results are counted per area, and the agent removes a
 * watch by building the same area again. Stored as JSON on results.
 */
public final class NamedArea implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Deserialised areas are new instances, so compare with equals, not ==, even against none().
     */
    private static final NamedArea NONE = new NamedArea(RTProtectAreaType.NONE, CloudPlatformAreaType.NONE, "");

    /**
     * NONE for cloud areas and for no area.
     */
    private final RTProtectAreaType areaType;
    /**
     * NONE for endpoint areas and for no area.
     */
    private final CloudPlatformAreaType cloudAreaType;
    /**
     * The sync folder or special folder shown to users, or the external drive's name; empty
     * otherwise.
     */
    private final String name;

    @JsonCreator
    private NamedArea(@JsonProperty("areaType") RTProtectAreaType areaType,
            @JsonProperty("cloudAreaType") CloudPlatformAreaType cloudAreaType,
            @JsonProperty("name") String name) {
        // Nulls become NONE or empty, so JSON that lacks a field still reads. This also lets
        // equals call name.equals without a null check.
        this.areaType = areaType == null ? RTProtectAreaType.NONE : areaType;
        this.cloudAreaType = cloudAreaType == null ? CloudPlatformAreaType.NONE : cloudAreaType;
        this.name = name == null ? "" : name;
    }

    /**
     * No particular area, as for a plain endpoint or file server search.
     */
    public static NamedArea none() {
        return NONE;
    }

    /**
     * A null type is stored as NONE, which gives an area equal to none().
     */
    public static NamedArea fromCloud(CloudPlatformAreaType type) {
        return new NamedArea(RTProtectAreaType.NONE, type, "");
    }

    public static NamedArea fromSyncFolder(SyncFolder sf) {
        // A null display name is stored as empty.
        return new NamedArea(RTProtectAreaType.SYNC_FOLDER, CloudPlatformAreaType.NONE, sf.getDisplayName());
    }

    /**
     * An OTHER folder is named by its path, the well-known folders by their type.
     */
    public static NamedArea fromSpecialFolder(SpecialFolder sf) {
        // An OTHER folder is named by its full path. Every other type uses the type's display
        // name, so two folders of one type are equal.
        String folderName = sf.getType() == SpecialFolderType.OTHER ? sf.getPath() : sf.getType().getDisplayName();
        return new NamedArea(RTProtectAreaType.FOLDER, CloudPlatformAreaType.NONE, folderName);
    }

    public static NamedArea fromExternalDrive(String driveName) {
        // A null drive name is stored as empty, and an empty name describes as "External drive ".
        return new NamedArea(RTProtectAreaType.EXTERNAL_STORAGE, CloudPlatformAreaType.NONE, driveName);
    }

    @JsonProperty("areaType")
    public RTProtectAreaType getAreaType() {
        return areaType;
    }

    @JsonProperty("cloudAreaType")
    public CloudPlatformAreaType getCloudAreaType() {
        return cloudAreaType;
    }

    /**
     * Package-private so that only JSON and this package read the raw name. Other callers use
     * getDisplayName.
     */
    @JsonProperty("name")
    String getName() {
        return name;
    }

    /**
     * Short name for lists and counts: the platform area ("M365 OneDrive"), the folder or drive
     * name, or empty for no area.
     */
    @JsonIgnore
    public String getDisplayName() {
        // The cloud type wins over the name. Only JSON can give a cloud area a name, and that name
        // is then never shown.
        if (cloudAreaType != CloudPlatformAreaType.NONE) {
            return CloudPlatformAreaType.getDisplayName(cloudAreaType);
        }
        return name;
    }

    /**
     * The display name with the kind of endpoint area before it, e.g. "Sync folder OneDrive";
     * cloud areas and no area give their display name alone.
     */
    @JsonIgnore
    public String getAreaDescription() {
        // Switches on the endpoint type only. A sync folder named "OneDrive" gives "Sync folder
        // OneDrive", while cloud areas fall through to default.
        switch (areaType) {
            case SYNC_FOLDER:
                return "Sync folder " + name;
            case FOLDER:
                return "Folder " + name;
            case EXTERNAL_STORAGE:
                return "External drive " + name;
            default:
                return getDisplayName();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NamedArea)) {
            return false;
        }
        NamedArea other = (NamedArea) obj;
        return areaType == other.areaType && cloudAreaType == other.cloudAreaType && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so areas can be counted in maps.
        return Objects.hash(areaType, cloudAreaType, name);
    }

    @Override
    public String toString() {
        return getAreaDescription();
    }
}
