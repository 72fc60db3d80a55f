/*
 * A serializable dashboard summary: a list of top devices plus a running StatusTotals. The four
 * getNum methods read straight through to those totals. increment adds another StatusTotals into
 * this one, so repeated calls accumulate.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.managerdomain.dashboard.StatusTotals;

import java.io.Serializable;
import java.util.List;

public class DashboardNumbers implements Serializable {
private static final long	serialVersionUID	= 1L;

    private List<TopDevice>   topDevices;
    /**
     * Created eagerly so that the getters and increment work before any totals have been added.
     */
    private StatusTotals      statusTotals      = new StatusTotals();

    public List<TopDevice> getTopDevices() {
        return topDevices;
    }

    public void setTopDevices(List<TopDevice> topDevices) {
        this.topDevices = topDevices;
    }

    public long getNumNone() {
        return statusTotals.getNumNone();
    }

    public long getNumAlerted() {
        return statusTotals.getNumAlerted();
    }

    public long getNumUserResolved() {
        return statusTotals.getNumUserResolved();
    }

    public long getNumConfirmedResolved() {
        return statusTotals.getNumConfirmedResolved();
    }

    /**
     * Adds each count from the argument under its own status: getNumNone under FOUND,
     * getNumAlerted under ALERTED, and so on. StatusTotals.increment decides which counter each
     * status feeds. A null argument throws on the first getter call.
     */
    public void increment(StatusTotals totals) {
        statusTotals.increment(ResultStatus.FOUND, totals.getNumNone());
        statusTotals.increment(ResultStatus.ALERTED, totals.getNumAlerted());
        statusTotals.increment(ResultStatus.CONFIRMED_RESOLVED, totals.getNumConfirmedResolved());
        statusTotals.increment(ResultStatus.RESOLVED_BY_USER, totals.getNumUserResolved());
    }
}
