package com.zenrelix.ascema.endpointcommon.messages;

/**
 * All messages should have a type.
 *
 */
public enum MessageType {
  /**
   * First contact from an agent, before it is registered.
   */
  PRE_REGISTER,
        
  /**
   * Maps deviceId to a connected Agent.
   */
  REGISTER,

  /**
   * Agent heartbeat.
   */
  PING,

  /**
   * Agent asks to log out.
   */
  BYE,

  /**
   * Agent sends job results.
   */
  JOB_RESULTS,
  
  /**
   * Indicates to server the results of a status change (Such as pause/cancel) of an in-progress job.
   */
  UPDATE_JOB_STATE,
  
  /**
   * Agent asks for the IMAP settings.
   */
  GET_EMAIL,
  
  /**
   * Agent sends new skills or type or version to server.
   */
  UPDATE_DEVICE_CAPABILITES,

  /**
   * IMAP settings were updated from agent.
   */
  UPDATE_EMAIL,
  
  /**
   * Agent sends a log.
   */
  SEND_LOG,
  
  /**
   * Handle the results of testing credentials.
   */
  CONNECTION_RESPONSE,
  
  /**
   * Handle the results of testing several credentials.
   */
  CONNECTION_RESPONSE_MULTIPLE,
  
  /**
   * Response to a check whether Alfresco is on.
   */
  ALFRESCO_PATH,
  
  /**
   * Response to a check whether Atlassian is on.
   */
  ATLASSIAN_PATH,
  
  /**
   * Aspects found by the agent.
   */
  ASPECTS,
  
  /**
   * A bunch of cloud users to pick from.
   */
  CLOUD_USERS,
  
  /**
   * Agent sends cloud items, as a response to a server request.
   */
  CLOUD_ITEMS,
  
  /**
   * Progress of a running job.
   */
  JOB_PROGRESS,
  
  /**
   * Error entries to add to the server audit log.
   */
  SERVER_ERROR_AUDIT_LOG,
  
  /**
   * Results of a database test query.
   */
  DATABASE_TEST_QUERY_RESULTS,

  /**
   * Agent diagnostic data has been reported.
   */
  AGENT_DIAGNOSTIC_DATA,

  /**
   * Agent requests a classification model.
   */
  REQUEST_CLASSIFICATION_MODEL,

  /**
   * Results of testing a Jira/Confluence etc. connect app.
   */
  CONNECT_APP_TEST_RESULTS;
}
