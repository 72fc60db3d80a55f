/*
 * Carries a request to change the status of individual matches in one file of a search job on one
 * device. The request is identified by job instance, device, file path and sub path. Every field
 * starts null, and arrays are stored and returned as given, not copied.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.datapoint.Match;

import java.io.Serializable;

public class UpdateIndividualResultsStatusCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String searchJobInstanceId;

    private String deviceId;

    private String filePath;

    private String subPath;

    private Match[] results;

    /**
     * This array has only a getter in this class, so it stays null unless it is assigned other
     * than through this class's methods.
     */
    private String[] otherSearchIds;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Match[] getResults() {
        return results;
    }

    public void setResults(Match[] results) {
        this.results = results;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSearchJobInstanceId() {
        return searchJobInstanceId;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setSearchJobInstanceId(String searchJobInstanceId) {
        this.searchJobInstanceId = searchJobInstanceId;
    }

    public String[] getOtherSearchIds() {
        return otherSearchIds;
    }

}
