package com.zenrelix.ascema.core.events;

/**
 * The manager sends a new document classification model.
 */
public class ClassificationModelEvent {

    /**
     * The model as the manager sent it.
     */
    private final byte[] model;

    public ClassificationModelEvent(byte[] model) {
        this.model = model;
    }

    /**
     * Returns the array itself, not a copy, so all handlers share it.
     */
    public byte[] getModel() {
        return model;
    }
}
