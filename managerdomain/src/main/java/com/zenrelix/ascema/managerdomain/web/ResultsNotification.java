/*
 * Pairs a job instance id with a device id, so that one message can name which device's results
 * for which job are meant. The no-argument constructor leaves both ids null.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class ResultsNotification implements Serializable {

    private static final long serialVersionUID = 1L;
    private String jobInstanceId;
    private String deviceId;

    public ResultsNotification() {
    }

    public ResultsNotification(final String jobInstanceId, final String deviceId) {
        this.jobInstanceId = jobInstanceId;
        this.deviceId = deviceId;
    }

    public String getJobInstanceId() {
        return this.jobInstanceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

}
