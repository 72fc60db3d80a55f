package com.zenrelix.ascema.endpointclassification.classification;

/**
 * One state of the classification: the saved one or the working copy being trained.
 */
public class Store {

    private final Classification classification;

    /**
     * Only code in this package makes a store, and a store keeps the one classification it was
     * given for its lifetime.
     */
    Store(Classification classification) {
        this.classification = classification;
    }

    public Classification classification() {
        return classification;
    }
}
