/*
 * Mutable bean holding the parameters of one DB data slice request: an ignore flag, a minimum
 * confidence, the task instance and pattern display name to look in, and a page number and size.
 * Fields keep Java defaults (false, 0, null) until set, and no setter validates its input.
 */
package com.zenrelix.ascema.managerdomain.datapoint;

import java.io.Serializable;

/**
 * Encapsulates the parameters of a DB data slice request
 */
public class DBDataSliceRequest implements Serializable {

    private final static long serialVersionUID = 1L;

    private boolean showIgnore;

    private int minConfidence;

    private String taskInstanceId;

    private String patternDisplayName;

    /**
     * Neither page nor size is range-checked, so a request whose size was never set carries size
     * 0.
     */
    private int page;
    private int size;

    public boolean isShowIgnore() {
        return showIgnore;
    }

    public void setShowIgnore(boolean showIgnore) {
        this.showIgnore = showIgnore;
    }

    public int getMinConfidence() {
        return minConfidence;
    }

    public void setMinConfidence(int minConfidence) {
        this.minConfidence = minConfidence;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(String taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public String getPatternDisplayName() {
        return patternDisplayName;
    }

    public void setPatternDisplayName(String patternDisplayName) {
        this.patternDisplayName = patternDisplayName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
