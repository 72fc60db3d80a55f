/*
 * Serializable holder for diagnostic readings about an agent and its host, filled through setters
 * and read through getters with no logic between them. Text values are kept as strings, so any
 * number formatting happens before a setter is called. Three integer diagnostic levels sit beside
 * the text values and default to 0.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class WebAgentDiagnosticData implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 42;
	
	/**
	 * Package-private, unlike the string fields, so classes in this package can read and write the
	 * three levels directly; all start at 0 until a setter runs.
	 */
	int loadDiagnosticLevel = 0;
	int agentMemoryDiagnosticLevel = 0;
	int systemMemoryDiagnosticLevel = 0;
	
	/**
	 * These seven fields start null, so their getters return null until set.
	 */
	private String osName;      
	private String arch;        
	private String osVersion;   
	private String systemMemory;
	private String numProcessors;
	private String agentMaxMemory;
	private String agentVersion;
	/**
	 * These four start as the literal "No Data", so a getter returns that text rather than null
	 * when nothing was set; a setter passed null still replaces it with null.
	 */
	private String loadAverages = "No Data";
	private String agentFreeMemory = "No Data";
	private String agentUptime = "No Data";
	private String systemFreeMemory = "No Data";

	public String getOsName() {
		return osName;
	}

	public void setOsName(String os_name) {
		this.osName = os_name;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String os_arch) {
		this.arch = os_arch;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String os_version) {
		this.osVersion = os_version;
	}

	public String getSystemMemory() {
		return systemMemory;
	}

	public void setSystemMemory(String system_memory) {
		this.systemMemory = system_memory;
	}

	public String getNumProcessors() {
		return numProcessors;
	}

	public void setNumProcessors(String num_processors) {
		this.numProcessors = num_processors;
	}

	public String getAgentMaxMemory() {
		return agentMaxMemory;
	}

	public void setAgentMaxMemory(String agent_max_memory) {
		this.agentMaxMemory = agent_max_memory;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agent_version) {
		this.agentVersion = agent_version;
	}

	public String getLoadAverages() {
		return loadAverages;
	}

	public void setLoadAverages(String load_averages) {
		this.loadAverages = load_averages;
	}

	public String getAgentFreeMemory() {
		return agentFreeMemory;
	}

	public void setAgentFreeMemory(String agent_free_memory) {
		this.agentFreeMemory = agent_free_memory;
	}

	public String getAgentUptime() {
		return agentUptime;
	}

	public void setAgentUptime(String agent_uptime) {
		this.agentUptime = agent_uptime;
	}

	public String getSystemFreeMemory() {
		return systemFreeMemory;
	}

	public void setSystemFreeMemory(String system_free_memory) {
		this.systemFreeMemory = system_free_memory;
	}
	public int getLoadDiagnosticLevel() {
		return loadDiagnosticLevel;
	}
	public void setLoadDiagnosticLevel(int loadDiagnosticLevel) {
		this.loadDiagnosticLevel = loadDiagnosticLevel;
	}
	public int getAgentMemoryDiagnosticLevel() {
		return agentMemoryDiagnosticLevel;
	}
	public void setAgentMemoryDiagnosticLevel(int agentMemoryDiagnosticLevel) {
		this.agentMemoryDiagnosticLevel = agentMemoryDiagnosticLevel;
	}
	public int getSystemMemoryDiagnosticLevel() {
		return systemMemoryDiagnosticLevel;
	}
	public void setSystemMemoryDiagnosticLevel(int systemMemoryDiagnosticLevel) {
		this.systemMemoryDiagnosticLevel = systemMemoryDiagnosticLevel;
	}
}
