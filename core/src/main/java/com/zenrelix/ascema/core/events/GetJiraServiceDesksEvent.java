package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Jira Service Management service desks.
 */
public class GetJiraServiceDesksEvent {
}
