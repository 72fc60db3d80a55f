/*
 * Immutable record of an agent's unchanging diagnostics, built by Jackson from JSON through the
 * annotated constructor and Java-serialisable for transport. Nothing is checked on the way in, so
 * the getters return whatever the JSON held, nulls included.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Diagnostics of an agent that do not change while it runs: its version, the system it runs on
 * and the memory totals the live data is measured against.
 */
public class AgentDiagnosticsStaticData implements Serializable {

    /**
     * Changing this value makes instances serialised before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String agentVersion;
    private final String osName;
    private final String osVersion;
    private final String arch;
    /**
     * As the agent reports it, for display.
     */
    private final String numProcessors;
    /**
     * Jackson fills a missing primitive property with 0 by default, so a total of 0 may mean the
     * agent did not report it.
     */
    private final long systemMemoryBytes;
    private final long agentMaxMemoryBytes;

    /**
     * Needed because every field is final and there is no no-argument constructor. Each
     * JsonProperty name is the JSON key, so renaming one breaks reading JSON written before.
     */
    @JsonCreator
    public AgentDiagnosticsStaticData(@JsonProperty("agentVersion") String agentVersion,
            @JsonProperty("osName") String osName,
            @JsonProperty("osVersion") String osVersion,
            @JsonProperty("arch") String arch,
            @JsonProperty("numProcessors") String numProcessors,
            @JsonProperty("systemMemoryBytes") long systemMemoryBytes,
            @JsonProperty("agentMaxMemoryBytes") long agentMaxMemoryBytes) {
        this.agentVersion = agentVersion;
        this.osName = osName;
        this.osVersion = osVersion;
        this.arch = arch;
        this.numProcessors = numProcessors;
        this.systemMemoryBytes = systemMemoryBytes;
        this.agentMaxMemoryBytes = agentMaxMemoryBytes;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getArch() {
        return arch;
    }

    public String getNumProcessors() {
        return numProcessors;
    }

    public long getSystemMemoryBytes() {
        return systemMemoryBytes;
    }

    public long getAgentMaxMemoryBytes() {
        return agentMaxMemoryBytes;
    }
}
