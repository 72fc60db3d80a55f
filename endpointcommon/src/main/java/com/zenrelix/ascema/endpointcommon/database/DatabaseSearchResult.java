package com.zenrelix.ascema.endpointcommon.database;

import com.zenrelix.ascema.endpointcommon.domain.BaseResultWithPatternMatch;
import com.zenrelix.ascema.endpointcommon.domain.Job;

import java.util.List;

/**
 * The matches found in one cell of a database query's result: which query and connection,
 * the row and column, and the whole row so the match can be shown with its neighbours. The table
 * name stands in as the file path.
 */
public class DatabaseSearchResult extends BaseResultWithPatternMatch {

    private static final long serialVersionUID = 1L;

    private final String credsDisplayName;
    private final String queryDisplayName;
    private final String tableFullName;
    /**
     * Unlike colNum this is a long, so row numbers above 2,147,483,647 still fit.
     */
    private final long rowNum;
    /**
     * Index into columns and values of the cell that matched.
     */
    private final int colNum;
    private final List<DBCol> columns;
    private final List<String> values;

    public DatabaseSearchResult(Job job,
            String deviceName,
            String credsDisplayName,
            String queryDisplayName,
            String tableFullName,
            long rowNum,
            int colNum,
            List<DBCol> columns,
            List<String> values) {
        // The table name fills the file path argument, and the two strings after it are empty.
        super(ResultType.DATABASE_RESULT, job, deviceName, tableFullName, "", "");
        this.credsDisplayName = credsDisplayName;
        this.queryDisplayName = queryDisplayName;
        this.tableFullName = tableFullName;
        this.rowNum = rowNum;
        this.colNum = colNum;
        // The lists are kept as given, not copied. colNum must be a valid index into both columns
        // and values.
        this.columns = columns;
        this.values = values;
    }

    /**
     * @return the display name of the saved credentials the query ran with
     */
    public String getCredsDisplayName() {
        return credsDisplayName;
    }

    public String getQueryDisplayName() {
        return queryDisplayName;
    }

    public String getTableFullName() {
        return tableFullName;
    }

    public long getRowNum() {
        return rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    /**
     * @return every column of the query's result, in order
     */
    public List<DBCol> getColumns() {
        return columns;
    }

    /**
     * @return the row's value in each column, in column order
     */
    public List<String> getValues() {
        return values;
    }
}
