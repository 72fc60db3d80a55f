package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Jira projects.
 */
public class GetJiraProjectsEvent {
}
