/*
 * Embeddable, persistable form of a DBQuery holding its query text and display name. It converts
 * from DBQuery in the constructor and back with toDBQuery.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

@Embeddable
public class DBQueryStored implements Serializable, Comparable<DBQueryStored> {

  @Serial
  private static final long serialVersionUID = 42L;

  private String query;
  private String displayName;


  public DBQueryStored() {
  }

  public DBQueryStored(DBQuery dbquery) {
    this.query = dbquery.getQuery();
    this.displayName = dbquery.getDisplayName();
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public DBQuery toDBQuery() {
    return new DBQuery(query, displayName);
  }

  // orders by query text followed by display name
  @Override
  public int compareTo(DBQueryStored o) {
    // The two parts are joined with no separator, so query "ab" with name "c" and query "a" with
    // name "bc" both give "abc" and compare as 0. A null field joins as the text "null".
    String s = this.query + this.displayName;
    String ss = o.query + o.displayName;

    return s.compareTo(ss);
  }
}
