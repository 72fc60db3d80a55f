/*
 * Pairs a task instance id with its per-pattern DBTopLevel counts.
 */
package com.zenrelix.ascema.managerdomain.datapoint;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Per-pattern counts for a task instance
 */
public class DBTopLevelResults implements Serializable {

    private final static long serialVersionUID = 1L;

    private final String taskInstanceId;
    private final List<DBTopLevel> patterns;

    //needed for serialisation properly with jackson/
    public DBTopLevelResults() {
        this.taskInstanceId = "";
        // An immutable empty list, so getPatterns on a default instance is never null, but adding
        // to it throws UnsupportedOperationException; the two-argument constructor stores the
        // given list as is.
        this.patterns = Collections.emptyList();
    }

    public DBTopLevelResults(String taskInstanceId, List<DBTopLevel> patterns) {
        this.taskInstanceId = taskInstanceId;
        this.patterns = patterns;
    }

    public List<DBTopLevel> getPatterns() {
        return patterns;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }
}
