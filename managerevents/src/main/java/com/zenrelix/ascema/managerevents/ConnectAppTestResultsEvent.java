/*
 * Wraps a single ConnectAppTestResults value, which is set in the constructor and returned
 * unchanged.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.ConnectAppTestResults;

/**
 * Event to notify of Connect app test results.
 */
public class ConnectAppTestResultsEvent {

    /**
     * No separate device id is held here.
     */
    private final ConnectAppTestResults result;

    public ConnectAppTestResultsEvent(ConnectAppTestResults result) {
        this.result = result;
    }

    public ConnectAppTestResults getResult() {
        return result;
    }

}
