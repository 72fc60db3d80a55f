/*
 * Bundles a status-totals snapshot with a top-device record for one day. A new instance starts
 * flagged empty, with a fresh StatusTotals whose counters are zero and a fresh TopDevice, and only
 * callers clear the flag, through setIsEmpty.
 */
package com.zenrelix.ascema.managerdomain.dashboard;

import com.zenrelix.ascema.managerdomain.web.TopDevice;

import java.time.LocalDate;

/**
 * Grouups the snapshot of current status totals and the top device sender of
 * the day
 */
public class StatusTotalAndTopDevice {

    private final StatusTotals statusTotals;
    private final TopDevice topDevice;
    private boolean isEmpty;
    private final LocalDate date;

    public StatusTotalAndTopDevice() {
        this.statusTotals = new StatusTotals();
        this.topDevice = new TopDevice();
        this.isEmpty = true;
        // Taken once from the system clock and default zone when the object is built, and never
        // updated afterwards.
        this.date = LocalDate.now();
    }

    public StatusTotals getStatusTotals() {
        return statusTotals;
    }

    public TopDevice getTopDevice() {
        return topDevice;
    }

    public boolean isIsEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    public LocalDate getDate() {
        return date;
    }
}
