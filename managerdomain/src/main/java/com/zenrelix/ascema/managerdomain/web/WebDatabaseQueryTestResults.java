/*
 * Serializable view of a database query test outcome: the constructor copies the success flag,
 * failure reason, column descriptions, values and two display names from DatabaseQueryTestResults
 * and adds a device id supplied separately. Instances expose getters only.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebDatabaseQueryTestResults implements Serializable {
    
    private static final long serialVersionUID = 1;

    private boolean isSuccess;
    private String failureReason;
    private List<DBCol> columns = new ArrayList<>();
    /**
     * Both lists start empty but keep that only with the no-arg constructor, since the other
     * constructor replaces them with what res returns.
     */
    private List<List<String>> values = new ArrayList<>();
    private String credsDisplayName;
    private String queryDisplayName;
    private String deviceId;
    
    public WebDatabaseQueryTestResults() {}
    
    public WebDatabaseQueryTestResults(DatabaseQueryTestResults res, String device) {
        this.isSuccess = res.isIsSuccess();
        this.failureReason = res.getFailureReason();
        this.columns = res.getColumns();
        this.values = res.getValues();
        this.credsDisplayName = res.getCredsDisplayName();
        this.queryDisplayName = res.getQueryDisplayName();
        // deviceId comes from the device argument, not from res.
        this.deviceId = device;
    }

    public boolean isIsSuccess() {
        return isSuccess;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public List<DBCol> getColumns() {
        return columns;
    }

    public List<List<String>> getValues() {
        return values;
    }

    public String getCredsDisplayName() {
        return credsDisplayName;
    }

    public String getQueryDisplayName() {
        return queryDisplayName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
