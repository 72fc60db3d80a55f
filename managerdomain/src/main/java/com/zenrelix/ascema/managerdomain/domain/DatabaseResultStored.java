/*
 * Entity for a single pattern match found in a database search. It combines the matched pattern's
 * details with where the match was found: device, task instance, credentials, query, table, row
 * and column. The constructor copies from a DatabaseSearchResult and a PatternMatchResult,
 * truncating long text to fixed lengths, and the row's cell values are kept in their own ordered
 * table. The database generates the id, and the version field supports optimistic locking. After
 * creation, only the ignored flag has a setter.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import jakarta.persistence.Version;

@Entity
public class DatabaseResultStored implements Serializable {

  @Serial
  private static final long serialVersionUID = 42L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Version
  private int version;

  private String patternName;
  private String patternDisplayName;
  private int location;
  private String matchingText;
  private String matchingTextDigest;
  private String surroundingText;
  /**
   * Stored as a Confidence ordinal; getConfidenceLevel maps it back to the enum.
   */
  private int confidence;
  private String deviceId;
  private String deviceName;
  private String taskInstanceId;
  private String createdBy;
  private Instant eventDate;

  private String credentialsName;
  private String queryName;

  private int rowNum;
  private int colNum;
  private String tableFullName;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "rowVals", joinColumns = @JoinColumn(name = "resultId"))
  @OrderColumn
  private final List<String> rowval = new ArrayList<>();

  private boolean ignored;

  public DatabaseResultStored() {

  }

  public DatabaseResultStored(DatabaseSearchResult res, PatternMatchResult pm) {

    // Text fields are cut to maximum lengths of 1700, 1024 and 2048 characters.
    // StringUtils.truncate returns null for null input, so missing values stay null.
    this.patternName = StringUtils.truncate(pm.getName(), 1700);
    this.patternDisplayName = StringUtils.truncate(pm.getDisplayName(), 1024);
    this.location = pm.getLocation();
    this.matchingText = StringUtils.truncate(pm.getMatchingText(), 1024);
    this.confidence = pm.getConfidenceOrdinal();
    this.surroundingText = StringUtils.truncate(pm.getSurroundingText(), 2048);
    // Only the hash string of the digest is kept.
    this.matchingTextDigest = pm.getMatchingTextDigest().hash();

    this.deviceId = res.getDeviceId();
    this.deviceName = res.getDeviceName();
    this.taskInstanceId = res.getJobId();
    this.createdBy = res.getCreatedBy();
    // The event time is when this object is created, not when the search ran.
    this.eventDate = Instant.now();

    this.credentialsName = res.getCredsDisplayName();
    this.queryName = res.getQueryDisplayName();

    // Math.toIntExact throws ArithmeticException when the row number is outside the int range, for
    // example 3,000,000,000.
    this.rowNum = Math.toIntExact(res.getRowNum());
    this.colNum = res.getColNum();

    // Each cell value is cut to 255 characters, and the list keeps the order of the result's
    // values.
    for (String val: res.getValues()) {
      rowval.add(StringUtils.truncate(val, 255));
    }

    // New results start as not ignored.
    ignored = false;
    tableFullName = res.getTableFullName();
  }

  public Long getId() {
    return id;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getTaskInstanceId() {
    return taskInstanceId;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public Instant getEventDate() {
    return eventDate;
  }

  public String getCredentialsName() {
    return credentialsName;
  }

  public String getQueryName() {
    return queryName;
  }

  public int getRowNum() {
    return rowNum;
  }

  public int getColNum() {
    return colNum;
  }

  public List<String> getRowval() {
    return rowval;
  }

  public String getPatternName() {
    return patternName;
  }

  public String getPatternDisplayName() {
    return patternDisplayName;
  }

  public int getLocation() {
    return location;
  }

  public String getMatchingText() {
    return matchingText;
  }

  public String getMatchingTextDigest() {
    return matchingTextDigest;
  }

  public String getSurroundingText() {
    return surroundingText;
  }

  public int getConfidence() {
    return confidence;
  }

  public Confidence getConfidenceLevel() {
    // Indexes Confidence.values() by the stored ordinal, so a value outside 0 to length minus 1
    // throws ArrayIndexOutOfBoundsException.
    return Confidence.values()[confidence];
  }

  public boolean isIgnored() {
    return ignored;
  }

  public void setIgnored(boolean ignored) {
    this.ignored = ignored;
  }

  public String getTableFullName() {
    return tableFullName;
  }

}
