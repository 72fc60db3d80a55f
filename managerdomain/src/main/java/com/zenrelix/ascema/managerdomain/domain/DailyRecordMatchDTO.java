/*
 * Read-only carrier for one match in a daily record. It holds a status-change time, a pattern
 * display name, and a result status and reason stored as enum ordinals, which the getters turn
 * back into ResultStatus and ResultStatusReason.
 */
package com.zenrelix.ascema.managerdomain.domain;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;

import java.time.Instant;

public class DailyRecordMatchDTO {

  private final Instant lastStatusChange;
  private final int resultStatus;
  private final int resultStatusReason;
  private final String patternDisplayName;

  public DailyRecordMatchDTO(Instant lastStatusChange, int resultStatus, int resultStatusReason, String patternDisplayName) {
    this.lastStatusChange = lastStatusChange;
    this.resultStatus = resultStatus;
    this.resultStatusReason = resultStatusReason;
    this.patternDisplayName = patternDisplayName;
  }

  public Instant getLastStatusChange() {
    return lastStatusChange;
  }

  public ResultStatus getStatus() {
    // The int is used as an index into values(), so it must be a valid ordinal. For example, 2
    // gives the third constant, and a negative or too-large number throws
    // ArrayIndexOutOfBoundsException.
    return ResultStatus.values()[resultStatus];
  }

  public ResultStatusReason getResultStatusReason() {
    return ResultStatusReason.values()[resultStatusReason];
  }

  public String getPatternDisplayName() {
    return patternDisplayName;
  }
  
 
}
