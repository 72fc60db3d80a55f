package com.zenrelix.ascema.managerservice.rest.requests.tasks;

/**
 * A natural language lookup in the knowledge base of the search task with the given display name,
 * as sent by the web UI.
 */
public class KnowledgeBaseLookup {

    /**
     * Matched against the task's display name, not its id.
     */
    private String taskName;
    private String query;
    /**
     * How many documents to return at most.
     */
    private int numResults;
    /**
     * May be null, meaning no date limits.
     */
    private WebDateFilters dateFilters;

    /**
     * The no-argument constructor and setters let the request be filled from JSON.
     */
    public KnowledgeBaseLookup() {
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * A request without numResults leaves this 0.
     */
    public int getNumResults() {
        return numResults;
    }

    public void setNumResults(int numResults) {
        this.numResults = numResults;
    }

    public WebDateFilters getDateFilters() {
        return dateFilters;
    }

    public void setDateFilters(WebDateFilters dateFilters) {
        this.dateFilters = dateFilters;
    }
}
