package com.zenrelix.ascema.indexingcommon.endpoint.atlassian;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a connect app test: success with emails, or a failure reason.
 * 
 */
public class ConnectAppTestResults implements Serializable {
  private static final long serialVersionUID = 1L;
  
  /**
   * False until ok is called, so a fresh result reads as failed with a null reason.
   */
  private boolean isSuccess;
  private String failureReason;
  private List<String> emails = new ArrayList<>();
  private final String host;
  
  public ConnectAppTestResults() {
    host = "";
  }
  
  public ConnectAppTestResults(String host) {
    this.host = host;
  }

  /**
   * @return the isSuccess
   */
  public boolean isIsSuccess() {
    return isSuccess;
  }

  /**
   * @return the failureReason
   */
  public String getFailureReason() {
    return failureReason;
  }
  
  /**
   * Leaves the email list as it was; only the flag and reason change.
   */
  public void fail(String failureReason) {
    this.isSuccess = false;
    this.failureReason = failureReason;
  }

  /**
   * @return the emails
   */
  public List<String> getEmails() {
    return emails;
  }
  
  /**
   * Replaces the list with the one passed in, which may be null if the caller passes null;
   * failureReason is not cleared.
   */
  public void ok(List<String> emails) {
    this.isSuccess = true;
    this.emails = emails;
  }

  /**
   * @return the host
   */
  public String getHost() {
    return host;
  }
}
