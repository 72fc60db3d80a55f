package com.zenrelix.ascema.endpointcommon.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kind of device an agent runs as: a local endpoint or file server, or a connector to one
 * cloud or content platform.
 *
 * <p>The ordinal is stored (cloud credentials, exports) and sent to clients as the device type
 * number, so constants keep their order and new ones go at the end.
 */
public enum DeviceType {
    ENDPOINT("Endpoint"),
    FILESERVER("File Server"),
    ALFRESCO("Alfresco"),
    /**
     * The constant name and the display name differ; only the ordinal is stored.
     */
    O365("M365"),
    GOOGLE("Google Workspace"),
    ATLASSIAN("Atlassian");

    private final String displayName;

    DeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Every type except endpoint and file server connects to a remote platform with credentials
     * and has cloud items to refresh.
     */
    public boolean isCloud() {
        // Any constant added later counts as cloud unless it is excluded here.
        return this != ENDPOINT && this != FILESERVER;
    }

    /**
     * A new modifiable list on each call.
     */
    public static List<DeviceType> getAllTypes() {
        // Copied into an ArrayList so that callers may add and remove without affecting later
        // calls.
        return new ArrayList<>(Arrays.asList(values()));
    }

    /**
     * The types that hold local files: a new modifiable list on each call.
     */
    public static List<DeviceType> getEndpointAndFileserverTypes() {
        // Always in this order, endpoint first.
        return new ArrayList<>(Arrays.asList(ENDPOINT, FILESERVER));
    }
}
