package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Alfresco aspects.
 */
public class GetAspectsEvent {
}
