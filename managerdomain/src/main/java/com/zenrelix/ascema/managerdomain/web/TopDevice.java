/*
 * Carries one device's identity, its user and manager names and two match totals for the
 * dashboard. An instance is made with the no-argument constructor and filled field by field
 * through setters. Only totalMatches drives the ordering, so sorting a list of these ranks devices
 * by matches alone.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

import java.io.Serializable;

/**
 * A device and its match totals for the dashboard. Devices sort with the most matches first.
 */
public class TopDevice implements Serializable, Comparable<TopDevice> {

    private static final long serialVersionUID = 1L;

    private String deviceId;
    private DeviceType deviceType;
    private String deviceName;
    private String username;
    private String managerName;
    /**
     * Shown only; a device with more matching files but fewer matches still sorts lower.
     */
    private long totalFilesWithMatches;
    private long totalMatches;

    public TopDevice() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public long getTotalFilesWithMatches() {
        return totalFilesWithMatches;
    }

    public void setTotalFilesWithMatches(long totalFilesWithMatches) {
        this.totalFilesWithMatches = totalFilesWithMatches;
    }

    public long getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(long totalMatches) {
        this.totalMatches = totalMatches;
    }

    /**
     * Descending by total matches, so a sorted list starts with the device that sent the most.
     */
    @Override
    public int compareTo(TopDevice o) {
        // The arguments are swapped to reverse the natural order: with 5 here and 12 in o,
        // Long.compare(12, 5) is positive, so the 12-match device sorts ahead. Long.compare avoids
        // the sign flip that subtracting two longs could give on overflow. Equal totals return 0,
        // which leaves ties to the sort itself.
        return Long.compare(o.totalMatches, totalMatches);
    }
}
