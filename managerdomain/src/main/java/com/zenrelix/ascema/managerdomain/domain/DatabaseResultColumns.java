/*
 * Entity that records, for one task instance, the ordered list of columns of a database search
 * result. The constructor copies each DBCol of the result into a DBColSaved. The list is stored in
 * a separate table with an order column, so its order survives a reload.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

@Entity
public class DatabaseResultColumns {

  @Id
  private String taskInstanceId;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "ColVals", joinColumns = @JoinColumn(name = "taskInstanceId"))
  @OrderColumn
  private final List<DBColSaved> colvals = new ArrayList<>();

  public DatabaseResultColumns() {
  }

  public DatabaseResultColumns(DatabaseSearchResult res) {

    // The result's job id becomes the key, so at most one column list is kept per task instance.
    this.taskInstanceId = res.getJobId();
    for (DBCol col : res.getColumns()) {
      colvals.add(new DBColSaved(col));
    }
  }

  public String getTaskInstanceId() {
    return taskInstanceId;
  }

  public List<DBColSaved> getColvals() {
    return colvals;
  }

}
