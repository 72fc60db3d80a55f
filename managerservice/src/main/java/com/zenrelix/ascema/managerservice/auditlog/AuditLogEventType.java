package com.zenrelix.ascema.managerservice.auditlog;

/**
 * Event kinds written to the audit log; each constant's name is the event label, so renaming one
 * changes what downstream log readers see.
 */
public enum AuditLogEventType {
	SERVICE_START, // service start
	SERVICE_STOP, // service stop
	MATCHES_FOUND, // when a device reports file results that were matches
	DB_MATCHES_FOUND, // when we find a database that is public that has a positive result
	DEVICE_JOIN, // a metered device either first registers with us, or it rejected then is approved
	DEVICE_LEAVE, // device was blocked or deleted by us
	TASK_CREATE, // when a task is created
	TASK_DELETE, // when a task is deleted
	TASK_INSTANCE_RUN, // when a task instance is marked as ran and is deployed to all devices
	/**
	 * Pairs with TASK_INSTANCE_RUN for removal of a task instance.
	 */
	TASK_INSTANCE_DELETE,
	PASSWORD_PROTECTED_FILE, // when a file or database was found that is password protected and could not be (fully) scanned
	PATTERN_IGNORE, // when a matching pattern is ignored
	PATTERN_UNIGNORE, // when a matching pattern is reactivated
	QUARANTINE, // when a file is successfully deleted or moved to quarantine
	QUARANTINE_REVERT, // a file is put back from quarantine
	QUARANTINE_DELETE, // a file is deleted from quarantine
	QUARANTINE_ERROR, // an error occurred trying to delete or quarantine file
	DEVICE_BLOCKED, // an endpoint is blocked from making web requests
	DEVICE_ALLOWED, // an endpoint is allowed to make web requests
	DEVICE_ROLE_CHANGE, // the role of an endpoint is changed
	DEVICE_DELETE, // when a HTTP DELETE command is sent to delete an endpoint
	DEVICE_FOLLOW_SHARES_CHANGE, // change follow shares flag
	RESULT_STATUS_CHANGE, // changes status of a result and if file, derives associated file events status
	FILE_STATUS_CHANGE, // changes the status of all files associated with a result
	RETRIEVAL_RESULT, // logs when a retrieve/watchlist result was determined
	SECONDARY_ADDED, // logs when a match was discovered at a secondary endpoint level
	SECONDARY_DELETED, // logs when results filed were removed from a secondary matches
	UNPROCESSABLE_FILE, // an unprocessable file was either added or marked as unprocessable
	PATTERN_ADD, // adding a new pattern
	PATTERN_DELETE, // deleting a pattern
	IMPORT, // doing any import of data that is now available to users
	/**
	 * Counterpart of IMPORT for data leaving the system.
	 */
	EXPORT,
	/**
	 * ALERT_SUCCESS and ALERT_FAIL record the outcome of sending an alert.
	 */
	ALERT_SUCCESS,
	ALERT_FAIL,
	ACTION_STATUS_MESSAGE,
	PLATFORM_SERVER_ERROR,
	CLASSIFICATION_CREATED,
	CLASSIFICATION_DELETED,
	
	KNOWLEDGE_BASE_SEARCH;

}
