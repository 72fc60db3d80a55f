/*
 * Holds the JiraProject list found for a device on a host. All fields are final and set in one
 * constructor call.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;

import java.util.List;

public class JiraProjectsEvent {
    private final String deviceId;
    private final List<JiraProject> projects;
    private final String host;

    /**
     * Order is host, then device id, then the list, which is stored as proj without copying.
     */
    public JiraProjectsEvent(String host, String deviceId, List<JiraProject> proj) {
        this.deviceId = deviceId;
        this.projects = proj;
        this.host = host;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<JiraProject> getProjects() {
        return projects;
    }

    public String getHost() {
        return host;
    }

}
