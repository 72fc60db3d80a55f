/*
 * Counts how many devices of one task instance are in each job state. The constructor walks the
 * given states once and adds one to the counter that matches each state. After that the counters
 * are only read through getters and never change. The no-argument constructor gives an empty id
 * and all counts zero.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.JobDeviceState;

import java.io.Serializable;

public class SearchStateSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    public SearchStateSummary() {
        this.taskInstanceId = "";
    }

    /**
     * Example: states DONE, DONE, FAILED give numDone 2, numFailed 1 and every other count 0. A
     * state that matches none of the cases is not counted. A null state throws
     * NullPointerException from the switch.
     */
    public SearchStateSummary(String taskInstanceId, Iterable<JobDeviceState> states) {
        this.taskInstanceId = taskInstanceId;
        for (JobDeviceState state : states) {
            switch (state.getState()) {
                case CANCELLED:
                    numCancelled++;
                    break;
                case DONE:
                    numDone++;
                    break;
                case FAILED:
                    numFailed++;
                    break;
                case NOT_AVAILABLE:
                    numNotAvailable++;
                    break;
                case NOT_STARTED:
                    numNotStarted++;
                    break;
                case PAUSED:
                    numPaused++;
                    break;
                case PAUSED_QUIET_TIME:
                    numPausedQuiet++;
                    break;
                case RESUMING:
                    numResuming++;
                    break;
                case RUNNING:
                    numRunning++;
                    break;
                case LOST_CLOUD_CONNECTION:
                    numCloudConnectionLost++;
                    break;
            }
        }

    }
    /**
     * These fields are declared below the constructors, but they are still initialised before any
     * constructor body runs. The counters therefore start at zero before the loop adds to them.
     */
    private final String taskInstanceId;
    private int numNotStarted = 0;
    private int numRunning = 0;
    private int numCancelled = 0;
    private int numDone = 0;
    private int numFailed = 0;
    private int numNotAvailable = 0;
    private int numPaused = 0;
    private int numPausedQuiet = 0;
    private int numResuming = 0;
    private int numCloudConnectionLost = 0;

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public int getNumNotStarted() {
        return numNotStarted;
    }

    public int getNumRunning() {
        return numRunning;
    }

    public int getNumCancelled() {
        return numCancelled;
    }

    public int getNumDone() {
        return numDone;
    }

    public int getNumFailed() {
        return numFailed;
    }

    public int getNumNotAvailable() {
        return numNotAvailable;
    }

    public int getNumPaused() {
        return numPaused;
    }

    public int getNumResuming() {
        return numResuming;
    }

    public int getNumCloudConnectionLost() {
        return numCloudConnectionLost;
    }

    public int getNumPausedQuiet() {
        return numPausedQuiet;
    }

}
