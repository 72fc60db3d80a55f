/*
 * Mutable, serializable bean that carries an agent's machine description to the manager through
 * plain getters and setters. Every String field starts empty rather than null, the device type
 * starts as ENDPOINT and the diagnostics start as null. The setters do no checks, so any of them
 * can replace its default with null.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

/**
 * What an agent tells the manager about its machine when it registers.
 *
 * <p>The cloud credentials are the encrypted JSON of CloudCredentials and the database drivers
 * the JSON of a DBDriverCollection; both may be empty.
 */
public class DeviceDetails implements Serializable {

    /**
     * A serialized stream written with a different value fails to deserialize, so the agent and
     * the manager must keep this value the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The empty defaults mean an agent that never sets a field still sends "" rather than null.
     */
    private String deviceId = "";
    private String hostname = "";
    private String deviceDescription = "";
    private String deviceUserName = "";
    private String ipaddress = "";
    private String os = "";
    private String arch = "";
    private String version = "";
    /**
     * An agent that sets no type registers as a local endpoint, for which isCloud() is false.
     */
    private DeviceType deviceType = DeviceType.ENDPOINT;
    /**
     * Starts false, so network shares are only followed when an agent turns this on.
     */
    private boolean followNetworkShares;
    /**
     * The accessors keep the field's spelling, cloudCredentails, so renaming them also renames the
     * bean property.
     */
    private String cloudCredentails = "";
    private String dbdrivers = "";
    /**
     * The agent's fixed diagnostics, which the manager's live diagnostics are measured against;
     * null from an agent that does not send them.
     */
    private AgentDiagnosticsStaticData diagnostics;

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * No null or format check is made, so the empty default can be replaced by null.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceUserName() {
        return deviceUserName;
    }

    public void setDeviceUserName(String deviceUserName) {
        this.deviceUserName = deviceUserName;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isFollowNetworkShares() {
        return followNetworkShares;
    }

    public void setFollowNetworkShares(boolean followNetworkShares) {
        this.followNetworkShares = followNetworkShares;
    }

    public String getCloudCredentails() {
        return cloudCredentails;
    }

    public void setCloudCredentails(String cloudCredentails) {
        this.cloudCredentails = cloudCredentails;
    }

    public String getDbdrivers() {
        return dbdrivers;
    }

    public void setDbdrivers(String dbdrivers) {
        this.dbdrivers = dbdrivers;
    }

    public AgentDiagnosticsStaticData getDiagnostics() {
        return diagnostics;
    }

    /**
     * Leaving this unset keeps it null, as from an agent that does not send diagnostics.
     */
    public void setDiagnostics(AgentDiagnosticsStaticData diagnostics) {
        this.diagnostics = diagnostics;
    }
}
