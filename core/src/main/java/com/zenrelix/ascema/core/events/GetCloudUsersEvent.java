package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the platform's users and groups.
 */
public class GetCloudUsersEvent {
}
