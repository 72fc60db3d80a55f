/*
 * Holds a device id, a file path, a quarantine path and an alert flag for a single quarantine
 * command; the fields can be set at construction or through setters.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * Contains the information needed to carry out a quarantine command.
 *
 */
public class QuarantineCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String filePath;
    private String quarantinePath;
    private boolean alertWhenDone;

    /**
     * Leaves the three strings null and alertWhenDone false, for callers that fill the fields
     * through setters.
     */
    public QuarantineCommand() {

    }

    /**
     * Sets all four fields at once with no validation, so null or empty values are stored as
     * given.
     */
    public QuarantineCommand(String deviceId, String filePath, String quarantinePath, boolean alertWhenDone) {
        this.deviceId = deviceId;
        this.filePath = filePath;
        this.quarantinePath = quarantinePath;
        this.alertWhenDone = alertWhenDone;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getQuarantinePath() {
        return quarantinePath;
    }

    public void setQuarantinePath(String quarantinePath) {
        this.quarantinePath = quarantinePath;
    }

    public boolean isAlertWhenDone() {
        return alertWhenDone;
    }

    public void setAlertWhenDone(boolean alertWhenDone) {
        this.alertWhenDone = alertWhenDone;
    }

}
