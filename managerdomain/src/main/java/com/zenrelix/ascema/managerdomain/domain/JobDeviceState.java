/*
 * Tracks one device's progress on one task instance: its JobState, counts of files and bytes
 * searched, the search duration, and the start and finish instants. Rows get a database-generated
 * id. Equality, hashing and ordering use only the device id and the task instance id, so two
 * objects for the same pair count as one entry whatever their state or counters.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.JobState;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

/**
 * Assume no duplicate device/instance pair.
 */
@Entity
public class JobDeviceState implements Serializable, Comparable<JobDeviceState> {
    private static final long serialVersionUID = 42L;
            
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    
    private String deviceId;
    /**
     * Stored by ordinal, so reordering or inserting constants in JobState changes how existing
     * rows are read back.
     */
    @Enumerated(EnumType.ORDINAL)
    private JobState jobstate;
    private String taskInstanceId;
    
    private long filesSearched;
    private long bytesSearched;
    private int searchDurationSeconds;
    
    private Instant startedRunningDate;
    private Instant doneDate;
    
    /**
     * Leaves every field at its Java default, jobstate included, which stays null until set.
     */
    public JobDeviceState() {
    }

    /**
     * Starts the pair in NOT_STARTED with zero counters; the start and done instants stay null
     * until their setters are called.
     */
    public JobDeviceState(String deviceId, String instance) {
        this.deviceId = deviceId;
        this.taskInstanceId = instance;
        this.jobstate = JobState.NOT_STARTED;
        this.filesSearched = 0L;
        this.bytesSearched = 0L;
        this.searchDurationSeconds = 0;
    }

    public JobDeviceState(String deviceId, JobState jobstate, String instance) {
        this.deviceId = deviceId;
        this.jobstate = jobstate;
        this.taskInstanceId = instance;
        this.filesSearched = 0L;
        this.bytesSearched = 0L;
        this.searchDurationSeconds = 0;
    }

    public long getFilesSearched() {
        return filesSearched;
    }

    public void setFilesSearched(long filesSearched) {
        this.filesSearched = filesSearched;
    }

    public long getBytesSearched() {
        return bytesSearched;
    }

    public void setBytesSearched(long bytesSearched) {
        this.bytesSearched = bytesSearched;
    }
    
    public String getDeviceId() {
        return deviceId;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public JobState getState() {
        return jobstate;
    }
    
    public void setState(JobState state) {
        this.jobstate = state;
    }

    public int getSearchDurationSeconds() {
        return searchDurationSeconds;
    }

    public void setSearchDurationSeconds(int searchDurationSeconds) {
        this.searchDurationSeconds = searchDurationSeconds;
    }

    public Instant getStartedRunningDate() {
        return startedRunningDate;
    }

    public void setStartedRunningDate(Instant startedRunningDate) {
        this.startedRunningDate = startedRunningDate;
    }

    public Instant getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(Instant doneDate) {
        this.doneDate = doneDate;
    }

    
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.deviceId);
        hash = 67 * hash + Objects.hashCode(this.taskInstanceId);
        // Hashes the same two fields that equals compares, so equal objects hash alike.
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JobDeviceState other = (JobDeviceState) obj;
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.taskInstanceId, other.taskInstanceId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Leaves out the file and byte counters and the start and done instants.
        return "JobDeviceState{" + "id=" + id + ", deviceId=" + deviceId + ", jobstate=" + jobstate + ", taskInstanceId=" + taskInstanceId + ", searchDurationSeconds=" + searchDurationSeconds + '}';
    }

    @Override
    public int compareTo(JobDeviceState o) {
        // Orders by the device id followed directly by the instance id, e.g. device "d1" with
        // instance "t2" gives "d1t2", which sorts before device "d2" with instance "t1" ("d2t1").
        // A null part becomes the text "null".
        String thisId = this.deviceId + this.taskInstanceId;
        String other = o.deviceId + o.taskInstanceId;
        return thisId.compareTo(other);
    }
    
}
