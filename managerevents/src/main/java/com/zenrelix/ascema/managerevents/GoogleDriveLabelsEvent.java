/*
 * Carries the GoogleDriveLabel list gathered for one device on one host. The list is kept by
 * reference, so getLabels returns the caller's own list.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;

import java.util.List;

public class GoogleDriveLabelsEvent {
    private final String deviceId;
    /**
     * May be empty or null as passed, since the constructor does no checking.
     */
    private final List<GoogleDriveLabel> labels;
    private final String host;

    /**
     * Host comes first.
     */
    public GoogleDriveLabelsEvent(String host, String deviceId, List<GoogleDriveLabel> labels) {
        this.deviceId = deviceId;
        this.labels = labels;
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<GoogleDriveLabel> getLabels() {
        return labels;
    }


}
