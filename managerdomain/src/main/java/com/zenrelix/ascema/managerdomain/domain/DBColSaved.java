/*
 * Embeddable copy of a database column's label, name, catalog, table and schema, taken from a
 * DBCol so it can be stored inside an owning entity's collection. No setters exist, so the values
 * stay as set at construction.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.database.DBCol;

import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

@Embeddable
public class DBColSaved implements Serializable {

  @Serial
  private static final long serialVersionUID = 42L;

  private String label;
  private String name;
  private String catalogName;
  private String tableName;
  private String schemaName;

  /**
   * Empty constructor required by the persistence layer; every field stays null.
   */
  public DBColSaved() {
  }

  public DBColSaved(DBCol col) {
    this.label = col.label();
    this.name = col.name();
    this.catalogName = col.catalogName();
    this.tableName = col.tableName();
    this.schemaName = col.schemaName();
  }

  public String getLabel() {
    return label;
  }

  public String getName() {
    return name;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getSchemaName() {
    return schemaName;
  }
}
