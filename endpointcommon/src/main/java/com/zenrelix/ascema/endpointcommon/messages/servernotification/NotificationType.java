package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Kinds of notifications the server sends to an endpoint.
 */
public enum NotificationType {
  /**
   * A job is stored in backend and can be started.
   */
  JOB_AVAILABLE,

  /**
   * Update IMAP settings used by agent.
   */
  EMAIL_CHANGE,

  /**
   * Cancel a job in progress.
   */
  CANCEL_JOB,

  /**
   * An alert message for the endpoint.
   */
  ALERT,

  /**
   * Port of the server UI.
   */
  SERVER_UI_PORT,
  
  /**
   * Set the device type of the endpoint.
   */
  SET_DEVICE_TYPE,
  
  /**
   * Ask the endpoint to send its log.
   */
  SEND_LOG,
  
  /**
   * Perform test if Alfresco is on the endpoint.
   */
  CHECK_PATH,
  
  /**
   * Get aspects from the endpoint.
   */
  GET_ASPECTS,
  
  /**
   * Perform test if Atlassian is on the endpoint.
   */
  CHECK_ATLASSIAN_PATH,
  
  /**
   * Open an individual file in endpoint system.
   */
  OPEN_FILE,
  
  /**
   * Follow network shares on the endpoint.
   */
  FOLLOW_NETWORK_SHARES,
  
  /**
   * Get the cloud users that can be browsed.
   */
  GET_CLOUD_USERS,
  
  /**
   * Give the endpoint credentials to access a cloud service.
   */
  SET_CLOUD_CREDENTIALS,
  
  /**
   * Just check credentials to the cloud service via endpoint.
   */
  TEST_CLOUD_CREDENTIALS,
  
  /**
   * Generate a size estimate.
   */
  GET_SIZE_ESTIMATE,
  
  /**
   * Pause a job in progress.
   */
  PAUSE_JOB,
  
  /**
   * Get cloud documents.
   */
  GET_CLOUD_ITEMS,
  
  /**
   * General purpose database jdbc credentials test.
   */
  TEST_DATABASE_CREDENTIALS,
  
  /**
   * General purpose database query test.
   */
  TEST_DATABASE_QUERY,
  
  /**
   * An endpoint should load a new classification model.
   */
  NEW_CLASSIFICATION_MODEL,
  
  /**
   * Test a connect app.
   */
  TEST_CONNECT_APP;
}
