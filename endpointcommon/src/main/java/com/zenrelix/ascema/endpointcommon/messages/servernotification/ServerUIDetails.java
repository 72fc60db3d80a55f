package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the manager's web UI is and where its report pages are, so that alerts on an agent and
 * emails can link to them. Report paths are the UI routes from the manager's settings (such as
 * "#/report/individual"); a link is {@code protocol host ":" port "/" path "?id=" id}, where the
 * id is the device id for device reports and the cloud user id for cloud reports. Details made
 * for one device and result statuses add a "selectedStatus" parameter (the status ordinal) per
 * status to the device report link.
 * <p>
 * JSON carries the fields; the getters that build links are left out of it.
 */
public class ServerUIDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With its separator, such as "https://".
     */
    private String protocol;
    private String host;
    private String port;
    @JsonProperty
    private String individualReportsUrl;
    private String o365ReportsUrl;
    private String atlassianReportsUrl;
    private String googleReportsUrl;
    private String deviceId;
    /**
     * This starts empty, so the device link has no status filter unless the copying constructor
     * supplies one.
     */
    private List<ResultStatus> statuses = new ArrayList<>();

    /**
     * Needed for JSON reading.
     */
    private ServerUIDetails() {
    }

    public ServerUIDetails(String protocol, String host, String port, String individualReportsUrl,
            String o365ReportsUrl, String atlassianReportsUrl, String googleReportsUrl, String deviceId) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.individualReportsUrl = individualReportsUrl;
        this.o365ReportsUrl = o365ReportsUrl;
        this.atlassianReportsUrl = atlassianReportsUrl;
        this.googleReportsUrl = googleReportsUrl;
        this.deviceId = deviceId;
    }

    /**
     * The same UI, with the device report scoped to a device and filtered to result statuses.
     */
    public ServerUIDetails(ServerUIDetails from, String deviceId, List<ResultStatus> statuses) {
        this(from.protocol, from.host, from.port, from.individualReportsUrl, from.o365ReportsUrl,
                from.atlassianReportsUrl, from.googleReportsUrl, deviceId);
        // The list is copied, so later changes to the caller's list do not alter the links.
        this.statuses = new ArrayList<>(statuses);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The device report link relative to the UI root (it starts with "/"), usable as is inside
     * the UI.
     */
    @JsonIgnore
    public String getIndividualReportsUrl() {
        StringBuilder sb = new StringBuilder(path(individualReportsUrl, deviceId));
        for (ResultStatus status : statuses) {
            // Example: path "#/report/individual", device "d1", and statuses with ordinals 0 and 2
            // give "/#/report/individual?id=d1&selectedStatus=0&selectedStatus=2". Reordering the
            // ResultStatus constants changes these links.
            sb.append("&selectedStatus=").append(status.ordinal());
        }
        return sb.toString();
    }

    /**
     * The full link to this device's report.
     */
    @JsonIgnore
    public String getUrlForDeviceReport() {
        return root() + getIndividualReportsUrl();
    }

    /**
     * An Alfresco repository is registered as a device, so its report is the device report of
     * that repository.
     */
    @JsonIgnore
    public String getUrlForAlfrescoReport() {
        return getUrlForDeviceReport();
    }

    /**
     * The full link to an Atlassian user's report.
     */
    public String getUrlForAtlassian(String userId) {
        return root() + path(atlassianReportsUrl, userId);
    }

    /**
     * The full link to a cloud user's report on the platform of the given type; other types get
     * the device report.
     */
    public String getLink(String userId, DeviceType type) {
        switch (type) {
            case O365:
                return root() + path(o365ReportsUrl, userId);
            case GOOGLE:
                return root() + path(googleReportsUrl, userId);
            case ATLASSIAN:
                return getUrlForAtlassian(userId);
            default:
                return getUrlForDeviceReport();
        }
    }

    private String root() {
        return protocol + host + ":" + port;
    }

    private static String path(String reportUrl, String id) {
        // A null path or id appears in the link as the text "null".
        return "/" + reportUrl + "?id=" + id;
    }
}
