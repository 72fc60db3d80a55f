/*
 * Collects dashboard figures for four kinds of task: retrieval, search, rtp and database. Each
 * kind has a map from task name to a total and a list of recent task summaries. Callers fill them
 * through the set and add methods and read them back through the getters. All eight collections
 * start empty and are never replaced.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskTotals implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> searchTotals;
    private final Map<String, Integer> rtpTotals;
    /**
     * This map is created at its declaration rather than in the constructor, unlike the other
     * three maps; either way it starts empty.
     */
    private final Map<String, Integer> retrievalTotals = new HashMap<>();
    private final Map<String, Integer> databaseTotals;

    private final List<TaskSummary> retrievalLatest;
    private final List<TaskSummary> searchLatest;
    private final List<TaskSummary> rtpLatest;
    private final List<TaskSummary> databaseLatest;

    public TaskTotals() {
        searchTotals = new HashMap<>();
        rtpTotals = new HashMap<>();
        databaseTotals = new HashMap<>();
        retrievalLatest = new ArrayList<>();
        searchLatest = new ArrayList<>();
        rtpLatest = new ArrayList<>();
        databaseLatest = new ArrayList<>();
    }

    /**
     * Setting a total again under the same task name replaces the earlier value. Because these are
     * HashMaps, a null name or a null value is also accepted.
     */
    public void setRetrievalTotal(String taskName, Integer i) {
        retrievalTotals.put(taskName, i);
    }

    public void setSearchTotal(String taskName, Integer i) {
        searchTotals.put(taskName, i);
    }

    public void setrtpTotal(String taskName, Integer i) {
        rtpTotals.put(taskName, i);
    }

    public void setDbTotal(String taskName, Integer i) {
        databaseTotals.put(taskName, i);
    }

    /**
     * The getters return the live collections, so changes made through them alter this object.
     */
    public Map<String, Integer> getRetrievalTotals() {
        return retrievalTotals;
    }

    public Map<String, Integer> getSearchTotals() {
        return searchTotals;
    }

    public Map<String, Integer> getRtpTotals() {
        return rtpTotals;
    }

    public Map<String, Integer> getDatabaseTotals() {
        return databaseTotals;
    }

    /**
     * Appends in call order; adding the same summary twice keeps both entries.
     */
    public void addRetrievalLatest(TaskSummary in) {
        retrievalLatest.add(in);
    }

    public void addSearchLatest(TaskSummary in) {
        searchLatest.add(in);
    }

    public void addRtpLatest(TaskSummary in) {
        rtpLatest.add(in);
    }

    public void addDbLatest(TaskSummary in) {
        databaseLatest.add(in);
    }

    public List<TaskSummary> getRetrievalLatest() {
        return retrievalLatest;
    }

    public List<TaskSummary> getSearchLatest() {
        return searchLatest;
    }

    public List<TaskSummary> getRtpLatest() {
        return rtpLatest;
    }

    public List<TaskSummary> getDatabaseLatest() {
        return databaseLatest;
    }

}
