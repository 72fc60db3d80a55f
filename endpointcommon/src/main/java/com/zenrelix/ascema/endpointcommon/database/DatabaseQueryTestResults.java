package com.zenrelix.ascema.endpointcommon.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a test run of a database query: success with the columns and the first rows, or a
 * failure reason.
 */
public class DatabaseQueryTestResults implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until ok is called, so a fresh result reads as failed with a null reason.
     */
    private boolean isSuccess;
    private String failureReason;
    /**
     * Both lists start empty, so a failed result has empty lists rather than null unless ok was
     * given null.
     */
    private List<DBCol> columns = new ArrayList<>();
    /**
     * Each inner list is one row of cell values, in column order.
     */
    private List<List<String>> values = new ArrayList<>();
    private final String credsDisplayName;
    private final String queryDisplayName;

    /**
     * Both display names are empty.
     */
    public DatabaseQueryTestResults() {
        this.credsDisplayName = "";
        this.queryDisplayName = "";
    }

    public DatabaseQueryTestResults(String credsDisplayName, String queryDisplayName) {
        this.credsDisplayName = credsDisplayName;
        this.queryDisplayName = queryDisplayName;
    }

    /**
     * Leaves any columns and rows as they were; only the flag and reason change.
     */
    public void fail(String failureReason) {
        this.isSuccess = false;
        this.failureReason = failureReason;
    }

    /**
     * Keeps the given lists, not copies. A failureReason set by an earlier fail stays as it was.
     */
    public void ok(List<DBCol> columns, List<List<String>> values) {
        this.isSuccess = true;
        this.columns = columns;
        this.values = values;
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
}
