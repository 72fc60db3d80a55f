package com.zenrelix.ascema.endpointcommon.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A folder protected in real time on an endpoint: a well-known folder such as the desktop, or,
 * for type OTHER, the folder at path.
 */
public class SpecialFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SpecialFolderType type;
    /**
     * Only used for OTHER; the agent finds the other types' folders itself.
     */
    private final String path;

    /**
     * The fields are final and have no setters, so Jackson builds the object through this
     * constructor. The property names must match the JSON.
     */
    @JsonCreator
    public SpecialFolder(@JsonProperty("type") SpecialFolderType type, @JsonProperty("path") String path) {
        this.type = type;
        this.path = path;
    }

    public SpecialFolderType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
