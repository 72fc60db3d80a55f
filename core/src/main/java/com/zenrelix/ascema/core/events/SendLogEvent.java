package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the agent's log.
 */
public class SendLogEvent {
}
