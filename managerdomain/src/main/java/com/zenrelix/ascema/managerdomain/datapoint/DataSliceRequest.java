package com.zenrelix.ascema.managerdomain.datapoint;

import java.io.Serializable;

/**
 * A request from the UI for a slice of search results, sent as JSON in a request parameter. The
 * enum values travel as ordinals: statuses of ResultStatus, minConfidence of Confidence and
 * groupby of GroupBy.
 */
public class DataSliceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The task instances whose results are read; the first is the instance shown, the others
     * the instances merged into it.
     */
    private String[] taskIds = new String[0];
    /**
     * The group key (device id, cloud user id, ...) for device, user and sub-slice requests.
     */
    private String key;
    /**
     * Starts as an empty array rather than null unless the request sets it.
     */
    private int[] statuses = new int[0];
    /**
     * No default, so it is null when the request omits it.
     */
    private String filterString;
    private boolean showIgnore;
    private boolean forceRefresh;
    /**
     * A Confidence ordinal, the same numbering WebConfidenceLevel ids use.
     */
    private int minConfidence;
    /**
     * A GroupBy ordinal.
     */
    private int groupby;
    /**
     * Paging window: rows items from offset start.
     */
    private int start;
    /**
     * For example, start 40 with rows 20 asks for items 40 to 59.
     */
    private int rows;

    public String[] getTaskIds() {
        return taskIds;
    }

    public String getKey() {
        return key;
    }

    public int[] getStatuses() {
        return statuses;
    }

    public String getFilterString() {
        return filterString;
    }

    public boolean isShowIgnore() {
        return showIgnore;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public int getMinConfidence() {
        return minConfidence;
    }

    public int getGroupby() {
        return groupby;
    }

    public int getStart() {
        return start;
    }

    public int getRows() {
        return rows;
    }
}
