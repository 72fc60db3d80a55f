/*
 * Holds one agent's static diagnostics, fixed at creation, together with its two most recent live
 * samples. Each new sample moves the current one to prev. The synchronized accessors keep the
 * current and prev pair consistent across threads.
 */
package com.zenrelix.ascema.managerservice.controllers.devices;

import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsStaticData;

import java.util.Optional;

public class DiagnosticData {

    private final AgentDiagnosticsStaticData staticdata;
    private AgentDiagnosticsLiveData current = null;
    private AgentDiagnosticsLiveData prev = null;

    public DiagnosticData(AgentDiagnosticsStaticData staticdata) {
        this.staticdata = staticdata;
    }

    synchronized void addLiveData(AgentDiagnosticsLiveData data) {
        // The older prev sample is discarded, so only two samples are ever kept.
        prev = current;
        current = data;
    }

    /**
     * @return the current
     */
    synchronized Optional<AgentDiagnosticsLiveData> getCurrentLiveData() {
        if (current != null) {
            return Optional.of(current);
        }
        return Optional.empty();
    }

    /**
     * @return the prev
     */
    synchronized  Optional<AgentDiagnosticsLiveData> getPreviousLiveData() {
        if (prev != null) {
            return Optional.of(prev);
        }
        return Optional.empty();
    }

    /**
     * @return the staticdata
     */
    public AgentDiagnosticsStaticData getStaticdata() {
        return staticdata;
    }

}
