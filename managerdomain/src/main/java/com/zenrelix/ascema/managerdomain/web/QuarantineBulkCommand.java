/*
 * Mutable bean naming one device, one quarantine action and the data points that action applies
 * to, all filled through setters.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;

import java.io.Serializable;
import java.util.List;

/**
 * The information needed to carry out an quarantine action / bulk quarantine action
 *
 */
public class QuarantineBulkCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor is declared, so all three fields start null until their setters are called.
     */
    private String deviceId;
    private QuarantineAction action;
    private List<QuarantinedDataPoint> datapoints;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public QuarantineAction getAction() {
        return action;
    }

    public void setAction(QuarantineAction action) {
        this.action = action;
    }

    public List<QuarantinedDataPoint> getDatapoints() {
        return datapoints;
    }

    /**
     * The list is stored and later returned as the same reference, with no copy.
     */
    public void setDatapoints(List<QuarantinedDataPoint> datapoints) {
        this.datapoints = datapoints;
    }
}
