/*
 * Flattens one stored unprocessable result into serializable fields: task instance, device, file
 * path, reason text, link and a numeric reason type. The no-argument constructor gives empty
 * strings and reason type 0.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.managerdomain.domain.UnprocessableResultStored;

import java.io.Serializable;

public class UnprocessableDataPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String taskInstanceId;
    private final String deviceId;
    private final String deviceName;
    private final String filePath;
    private final String reason;
    private final String link;
    private final int reasonType;

    public UnprocessableDataPoint() {
        link="";
        reason="";
        filePath="";
        deviceName="";
        deviceId="";
        taskInstanceId="";
        reasonType=0;
    }

    public UnprocessableDataPoint(UnprocessableResultStored res) {
        taskInstanceId = res.getTaskInstanceId();
        deviceId = res.getDeviceId();
        deviceName = res.getDeviceName();
        filePath = res.getFilePath();
        reason = res.getReason();
        // The reason type is kept as its enum ordinal, which is the position of the constant in
        // its declaration. Reordering that enum therefore changes the numbers stored here. A null
        // reason type throws NullPointerException.
        reasonType = res.getReasonType().ordinal();
        link = res.getLink();
    }

    public String getTaskInstanceId() {
        return this.taskInstanceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getReason() {
        return this.reason;
    }

    public String getLink() {
        return this.link;
    }

    public int getReasonType() {
        return this.reasonType;
    }

}
