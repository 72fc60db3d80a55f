/*
 * Holds the parameters of a request for one slice of sub-search data: task instance and sub-search
 * ids, a key, a grouping selector, a filter string, paging by start and rows, and a flag to force
 * a refresh. It is a plain bean with the implicit no-arg constructor, so any field left unset
 * defaults to null, zero or false.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import java.io.Serializable;

public class SubSearchDataSliceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskInstanceId;

    private String subSearchTaskId;

    private String key;

    /**
     * An int rather than an enum, so its meaning is fixed by the code that reads it; when left
     * unset it is 0.
     */
    private int groupby;

    private String filterString;

    private int start;

    private int rows;

    private boolean forceRefresh;


    public int getGroupby() {
        return groupby;
    }

    public void setGroupby(int groupby) {
        this.groupby = groupby;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(String taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public String getSubSearchTaskId() {
        return subSearchTaskId;
    }

    public void setSubSearchTaskId(String subSearchTaskId) {
        this.subSearchTaskId = subSearchTaskId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

}
