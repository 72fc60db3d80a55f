/*
 * Groups a list of per-instance state summaries under one task id. The list is kept as given, not
 * copied.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.util.List;

public class SearchStateSummaryCollection {
    private final List<SearchStateSummary> states;
    private final String taskId;
    
    public SearchStateSummaryCollection(List<SearchStateSummary> states, String taskId) {
        this.states = states;
        this.taskId = taskId;
    }

    public List<SearchStateSummary> getStates() {
        return states;
    }

    public String getTaskId() {
        return taskId;
    }
    
    
}
