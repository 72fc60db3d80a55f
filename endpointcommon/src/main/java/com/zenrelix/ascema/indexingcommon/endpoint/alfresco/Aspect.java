package com.zenrelix.ascema.indexingcommon.endpoint.alfresco;

import java.io.Serializable;

/**
 * An Alfresco aspect, which actions can add to documents.
 */
public class Aspect implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The aspect's qualified name, such as "cm:versionable".
     */
    private String id;
    /**
     * The display name and description are kept as given, and either is null when the JSON leaves
     * it out.
     */
    private String displayName;
    private String description;

    /**
     * Needed for JSON reading.
     */
    private Aspect() {
    }

    public Aspect(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
