package com.zenrelix.ascema.core.events;

/**
 * The manager asks for the Google Drive labels.
 */
public class GetGoogleDriveLabelsEvent {
}
