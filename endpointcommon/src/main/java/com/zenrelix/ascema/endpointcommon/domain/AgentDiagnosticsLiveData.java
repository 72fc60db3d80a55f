package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Diagnostics an agent sends from time to time: free memory, load and uptime. The fixed totals
 * they are measured against come once, in the static data.
 */
public class AgentDiagnosticsLiveData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared with agentMaxMemoryBytes and systemMemoryBytes from the static data, which arrive
     * only once.
     */
    private final long agentFreeMemoryBytes;
    private final long systemFreeMemoryBytes;
    /**
     * Load figures as percentages, in the order the agent measures them; the manager rates the
     * second one.
     */
    private final double[] loadAverages;
    private final long agentUptimeMs;

    /**
     * Jackson builds the object through this constructor because every field is final. A missing
     * long property arrives as 0, and a missing loadAverages arrives as null.
     */
    @JsonCreator
    public AgentDiagnosticsLiveData(@JsonProperty("agentFreeMemoryBytes") long agentFreeMemoryBytes,
            @JsonProperty("systemFreeMemoryBytes") long systemFreeMemoryBytes,
            @JsonProperty("loadAverages") double[] loadAverages,
            @JsonProperty("agentUptimeMs") long agentUptimeMs) {
        this.agentFreeMemoryBytes = agentFreeMemoryBytes;
        this.systemFreeMemoryBytes = systemFreeMemoryBytes;
        // The array is kept as passed and returned as is, so a change made through either
        // reference shows here.
        this.loadAverages = loadAverages;
        this.agentUptimeMs = agentUptimeMs;
    }

    public long getAgentFreeMemoryBytes() {
        return agentFreeMemoryBytes;
    }

    public long getSystemFreeMemoryBytes() {
        return systemFreeMemoryBytes;
    }

    public double[] getLoadAverages() {
        return loadAverages;
    }

    public long getAgentUptimeMs() {
        return agentUptimeMs;
    }
}
