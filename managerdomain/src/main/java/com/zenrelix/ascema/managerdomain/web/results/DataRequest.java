package com.zenrelix.ascema.managerdomain.web.results;

import com.zenrelix.ascema.managerdomain.dto.GroupBy;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * the request to the results server for data.
 * 
 */
public class DataRequest implements Serializable {

    /**
     * serial id
     */
    private static final long serialVersionUID = 1L;
    /*
     * data variables
     */
    private final List<String> taskIds;
    private final String key;
    private final GroupBy groupby;
    private final DataRequestFilter filter;
    private final int start;
    private final int rows;
    private boolean showEncrypted;

    /**
     * build an object request for the context of a device.
     *
     * @param deviceId
     * @param start
     * @param rows
     * @param filter
     * @return
     */
    public static DataRequest buildForDeviceRequest(String deviceId, int start, int rows, DataRequestFilter filter) {
        // Device and cloud-user requests carry no task ids and no grouping. The id travels in the
        // key field instead.
        return new DataRequest(Collections.emptyList(), deviceId, null, filter, start, rows);
    }

    /**
     * The end argument is stored as the row count, so a caller wanting rows 20 to 30 gets 30 rows
     * starting at 20, not 10.
     */
    public static DataRequest buildForCloudUser(String userId, int start, int end, DataRequestFilter filter) {
        return new DataRequest(Collections.emptyList(), userId, null, filter, start, end);
    }

    /**
     * build the request for the content of instances
     *
     * @param taskIds
     * @param filter
     * @param groupby
     * @param start
     * @param rows
     * @return
     */
    public static DataRequest buildForInstances(
        List<String> taskIds,
        DataRequestFilter filter,
        GroupBy groupby,
        int start,
        int rows) {
        // An empty key marks a request for whole instances rather than a slice under one sub
        // value.
        return new DataRequest(taskIds, "", groupby, filter, start, rows);
    }

    /**
     * build a request for the context of a range of sub-data. The key is the sub value and the
     * start / rows will be the range requested for the key.
     *
     * @param taskIds
     * @param key
     * @param filter
     * @param groupBy
     * @param subStart
     * @param subRows
     * @return
     */
    public static DataRequest buildForSubSlice(List<String> taskIds, String key,
        DataRequestFilter filter, GroupBy groupBy, int subStart, int subRows) {
        return new DataRequest(taskIds, key, groupBy, filter, subStart, subRows);
    }

    /**
     * build a request for the context of an export.
     *
     * @param taskIds
     * @param filter
     * @param groupby
     * @return
     */
    public static DataRequest buildForExport(List<String> taskIds,
        DataRequestFilter filter, GroupBy groupby) {
        // Start and rows are both zero here. Readers of this request must treat zero rows as an
        // export of everything, not as an empty page.
        return new DataRequest(taskIds, "", groupby, filter, 0, 0);
    }

    /**
     * private constructor
     *
     * @param taskIds
     * @param key
     * @param groupby
     * @param filter
     * @param start
     * @param rows
     */
    private DataRequest(List<String> taskIds, String key, GroupBy groupby,
        DataRequestFilter filter, int start, int rows) {
        this.taskIds = taskIds;
        this.key = key;
        this.groupby = groupby;
        this.filter = filter;
        this.start = start;
        this.rows = rows;
        // Every factory starts with encrypted values hidden. Only setShowEncrypted can reveal
        // them, and it is the one mutable field.
        this.showEncrypted = false;
    }

    /**
     * ensure this request is valid against current license configuration
     *
     * @return
     */
    public DataRequest filterForNoLicense() {
        // Rows are capped at 100 and start is reset to 0, so a request for rows 200 to 700 becomes
        // the first 100 rows. Smaller or negative counts pass through unchanged.
        int rows = this.rows > 100 ? 100 : this.rows;
        // This returns a new request, so the showEncrypted flag on this one is not carried over
        // and reverts to false.
        return new DataRequest(this.taskIds, this.key, this.groupby, this.filter, 0, rows);
    }

    /**
     * @return the taskIds
     */
    public List<String> getTaskIds() {
        // This is the caller's list as given, not a copy. Device and cloud-user requests return an
        // immutable empty list.
        return taskIds;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the groupby
     */
    public GroupBy getGroupby() {
        return groupby;
    }

    /**
     * @return the filter
     */
    public DataRequestFilter getFilter() {
        return filter;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the rows
     */
    public int getRows() {
        return rows;
    }

    /**
     * @return are encrypted values revealed.
     */
    public boolean isShowEncrypted() {
        return showEncrypted;
    }

    /**
     * @param showEncrypted
     */
    public void setShowEncrypted(boolean showEncrypted) {
        this.showEncrypted = showEncrypted;
    }
}
