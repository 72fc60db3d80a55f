/*
 * Carries the MIPLabel list for a device on a host, built from host, device id and list in that
 * order.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;

import java.util.List;

public class O365MipLabelsEvent {
    private final String deviceId;
    private final List<MIPLabel> labels;
    private final String host;

    /**
     * The list reference is kept as given, not copied.
     */
    public O365MipLabelsEvent(String host, String deviceId, List<MIPLabel> labels) {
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

    public List<MIPLabel> getLabels() {
        return labels;
    }


}
