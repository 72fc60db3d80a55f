package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Microsoft Information Protection labels.
 */
public class GetMIPLabelsEvent {
}
