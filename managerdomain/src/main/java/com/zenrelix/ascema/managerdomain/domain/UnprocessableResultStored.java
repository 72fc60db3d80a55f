package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.parsers.UnprocessableReason;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@Entity
public class UnprocessableResultStored implements Serializable {

    private static final long serialVersionUID = 42;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private final String taskInstanceId;
    private final String deviceId;
    private final String deviceName;
    private final String filePath;
    private final String reason;
    private final String link;
    @Enumerated(EnumType.ORDINAL)
    private final UnprocessableReason reasonType;

    public UnprocessableResultStored() {
        this.link = "";
        this.reason = "";
        this.filePath = "";
        this.deviceName = "";
        this.deviceId = "";
        this.taskInstanceId = "";
        this.reasonType = UnprocessableReason.OTHER;
    }

    public UnprocessableResultStored(PasswordProtectedResult res, String deviceName) {
        this.taskInstanceId = res.getJobId();
        this.deviceId = res.getDeviceId();
        this.deviceName = deviceName;
        this.filePath = res.getFilePath();
        this.reason = StringUtils.truncate(res.getReason(), 255);
        this.reasonType = UnprocessableReason.ENCRYPTED;
        this.link = res.getLink();
    }

    public UnprocessableResultStored(UnprocessableFileResult res, String deviceName) {
        this.taskInstanceId = res.getJobId();
        this.deviceId = res.getDeviceId();
        this.deviceName = deviceName;
        this.filePath = res.getFilePath();
        this.reason = StringUtils.truncate(res.getReason(), 255);
        this.reasonType = res.getType();
        this.link = res.getLink();
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getReason() {
        return reason;
    }

    public UnprocessableReason getReasonType() {
        return reasonType;
    }

    public String getLink() {
        return link;
    }

}
