/*
 * A serializable carrier for confirming a search's results. It holds the search instance id and
 * device id, a priority, the matched results, a file path and sub-path, and further search ids. It
 * has only getters, with no setters or declared constructor, so an instance made with new has
 * every field null. Values can only arrive by reflection, for example from a deserializer.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.managerdomain.datapoint.Match;

import java.io.Serializable;

public class ConfirmCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private String searchInstanceId; // The application instance that ran a search.
    private JobPriority priority;
    private String deviceId; // The device that ran it.
    /**
     * The getter returns this array itself, so callers share it with the object and see any change
     * to its elements.
     */
    private Match[] results;
    private String filePath; // The path to the file.
    private String subPath;
    /**
     * Like results, this array is handed out directly rather than copied.
     */
    private String[] otherSearchIds;

    public JobPriority getPriority() {
        return priority;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Match[] getResults() {
        return results;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSearchInstanceId() {
        return searchInstanceId;
    }

    public String[] getOtherSearchIds() {
        return otherSearchIds;
    }

    public String getSubPath() {
        return subPath;
    }

}
