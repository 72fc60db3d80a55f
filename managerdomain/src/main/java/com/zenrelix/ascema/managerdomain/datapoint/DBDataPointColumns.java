/*
 * Carries one task instance's saved column values, taken from a DatabaseResultColumns; the
 * no-argument constructor leaves both fields null.
 */
package com.zenrelix.ascema.managerdomain.datapoint;

import com.zenrelix.ascema.managerdomain.domain.DBColSaved;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultColumns;

import java.io.Serializable;
import java.util.List;

public class DBDataPointColumns implements Serializable {

    private final static long serialVersionUID = 1L;

    private String taskInstanceId;
    private List<DBColSaved> colvals;

    //needed for serialisation properly with jackson/
    public DBDataPointColumns() {

    }

    public DBDataPointColumns(DatabaseResultColumns s) {
        this.taskInstanceId = s.getTaskInstanceId();
        // The list reference is stored as the source returns it, without a copy here.
        this.colvals = s.getColvals();
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public List<DBColSaved> getColvals() {
        return colvals;
    }

}
