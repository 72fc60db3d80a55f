/*
 * Accumulates result counts per status in four long counters that start at zero; increment is the
 * only way to change them, and the getters read them back.
 */
package com.zenrelix.ascema.managerdomain.dashboard;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;

import java.io.Serializable;

/**
 * Totals by status
 */
public class StatusTotals implements Serializable {

    private final static long serialVersionUID = 1L;

    private long numNone;
    private long numAlerted;
    private long numUserResolved;
    private long numConfirmedResolved;

    public StatusTotals() {
        this.numNone = 0;
        this.numAlerted = 0;
        this.numUserResolved = 0;
        this.numConfirmedResolved = 0;
    }

    /**
     * Adds count to the counter for the status, with FOUND going to numNone. Any other status is
     * ignored, count is not range-checked, and a null status throws NullPointerException. Example:
     * increment(ALERTED, 3) twice makes getNumAlerted() return 6.
     */
    public void increment(ResultStatus status, long count) {
        switch (status) {
            case ALERTED:
                numAlerted += count;
                break;
            case CONFIRMED_RESOLVED:
                numConfirmedResolved += count;
                break;
            case FOUND:
                numNone += count;
                break;
            case RESOLVED_BY_USER:
                numUserResolved += count;
                break;
            default:
            //do nothing
        }
    }

    public long getNumNone() {
        return numNone;
    }

    public long getNumAlerted() {
        return numAlerted;
    }

    public long getNumUserResolved() {
        return numUserResolved;
    }

    public long getNumConfirmedResolved() {
        return numConfirmedResolved;
    }
}
