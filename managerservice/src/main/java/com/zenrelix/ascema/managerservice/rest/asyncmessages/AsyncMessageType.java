/*
 * Lists the kinds of asynchronous message; the message classes here tag themselves by passing one
 * constant to the BaseMessage constructor.
 */
package com.zenrelix.ascema.managerservice.rest.asyncmessages;

public enum AsyncMessageType {
 DEVICE_CAPABILITIES,    
 DEVICE_TYPE_CHANGE, 
 EMAIL_CHANGE,    
 JOB_STATE_CHANGE,    
 NOTIFICATION,    
 QUARANTINE_DONE,    
 RESULTS_AVAILABLE,    
 RESULTS_CHANGED,    
 SERVER_NAME_CHANGE, 
 SERVER_ROLE_CHANGE,    
 SESSION_CHANGE,    
 USER_NOTIFICATION_CHANGE,    
 LICENSE_CHANGE,
 JOB_PROGRESS,
 SIZE_ESTIMATE,
 CLOUD_PLATFORM_OBJECTS,
 JOB_STATE_UPDATE,
 IGNORE_JOB_DONE,
 DEVICE_LOG_AVAILABLE}
