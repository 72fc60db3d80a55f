/*
 * Carries JiraIssueSecurityLevel entries for a device and host. The field and getter call them
 * schemes, though each element is a security level.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;

import java.util.List;

public class JiraSecuritySchemesEvent {
    private final String deviceId;
    private final List<JiraIssueSecurityLevel> schemes;
    private final String host;

    /**
     * Host comes first and device id second, and the list is stored without a copy.
     */
    public JiraSecuritySchemesEvent(String host, String deviceId, List<JiraIssueSecurityLevel> schemes) {
        this.deviceId = deviceId;
        this.schemes = schemes;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<JiraIssueSecurityLevel> getSchemes() {
        return schemes;
    }

    public String getHost() {
        return host;
    }



}
