package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Jira issue security levels.
 */
public class GetJiraSecuritySchemesEvent {
}
