package com.zenrelix.ascema.endpointclassification.types;

import java.util.List;

/**
 * A classification template: its name, the principal that owns it and its example files.
 */
public class TemplateDetails {

    public final String name;
    public final String ownerPrincipleName;
    public final List<FileHolder> examples;

    public TemplateDetails(String name, String ownerPrincipleName, List<FileHolder> examples) {
        this.name = name;
        this.ownerPrincipleName = ownerPrincipleName;
        this.examples = examples;
    }
}
