/*
 * Carries one AgentDiagnosticsLiveData snapshot with the id of the device it belongs to. Both
 * values are set once in the constructor and only read afterwards.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;

public class AgentDiagnosticDataEvent {
    private final AgentDiagnosticsLiveData data;
    private final String deviceId;

    public AgentDiagnosticDataEvent(AgentDiagnosticsLiveData data, String deviceId) {
        this.data = data;
        this.deviceId = deviceId;
    }

    public AgentDiagnosticsLiveData getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }


}
