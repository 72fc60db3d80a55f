/*
 * A Google Drive label sent to the manager as a cloud item of type GOOGLE_DRIVE_LABELS. The
 * three-argument constructor stores the id, name and host name with the inherited put under the
 * keys "id", "name" and "hostname", and the getters read them back with get under the same keys.
 * Labels sort by name.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.BaseCloudItem;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

import java.io.Serializable;
import java.util.Map;

// Object used to pass Google Drive labels to the manager
public class GoogleDriveLabel extends BaseCloudItem implements Serializable, Comparable<GoogleDriveLabel> {
    private static final long serialVersionUID = 1L;

    final private static String ID = "id";
    final private static String NAME = "name";
    final private static String HOSTNAME = "hostname";

    public GoogleDriveLabel() {
        super(CloudItemType.GOOGLE_DRIVE_LABELS);
    }

    public GoogleDriveLabel(Map<String, String> properties) {
        super(CloudItemType.GOOGLE_DRIVE_LABELS, properties);
    }

    /**
     * @param hostName the Google Workspace domain the label belongs to
     */
    public GoogleDriveLabel(String id, String name, String hostName) {
        super(CloudItemType.GOOGLE_DRIVE_LABELS);
        put(ID, id);
        put(NAME, name);
        put(HOSTNAME, hostName);
    }

    public String getId() {
        return get(ID);
    }

    public String getName() {
        return get(NAME);
    }

    public String getHostName() {
        return get(HOSTNAME);
    }

    @Override
    public int compareTo(GoogleDriveLabel o) {
        // Compares by name alone, so two labels with the same name compare as 0 whatever their ids
        // or hosts.
        return getName().compareTo(o.getName());
    }
}
