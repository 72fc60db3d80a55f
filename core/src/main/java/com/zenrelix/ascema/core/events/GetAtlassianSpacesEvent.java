package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Confluence spaces.
 */
public class GetAtlassianSpacesEvent {
}
