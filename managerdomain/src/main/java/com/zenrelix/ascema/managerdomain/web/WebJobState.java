/*
 * Immutable serializable summary of one device's job: its id and name, the JobState as an ordinal
 * int, file count, total size and duration in seconds.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.JobState;

import java.io.Serializable;

public class WebJobState implements Serializable {
    
    private static final long serialVersionUID = 1;

    private final String deviceId;    
    private final String deviceName;
    /**
     * Holds JobState.ordinal(), so reordering JobState constants changes what a stored number
     * means; the no-arg constructor sets 0 here, with empty strings and zero counts elsewhere.
     */
    private final int state;    
    private final long totalFiles;
    private final long totalSize;
    private final int durationSeconds;

    public WebJobState() {
        this.deviceName = "";
        this.deviceId = "";
        this.state = 0;
        this.totalFiles = 0;
        this.totalSize = 0;
        this.durationSeconds = 0;
    }
    
    public WebJobState(String deviceId, String deviceName, JobState state, long files, long size, int durationSeconds) {        
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // state must be non-null, since ordinal() is called on it.
        this.state = state.ordinal();
        this.totalFiles = files;
        this.totalSize = size;
        this.durationSeconds = durationSeconds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getState() {
        return state;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }    
    
    public int getDurationSeconds() {
        return durationSeconds;
    }
}
