/*
 * Carries no data, so only its type tells listeners what happened.
 */
package com.zenrelix.ascema.managerevents;

public class ClassificationModelChangedEvent {

    public ClassificationModelChangedEvent() {
    }
}
