package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * A file shown in a {@link WebFolder}: its absolute path and its name.
 */
public class WebFile implements Serializable {

    private static final long serialVersionUID = 1;

    private String path;
    private String name;

    /**
     * This is for JSON readers. With no setters, the fields come only from field access or the
     * two-argument constructor.
     */
    public WebFile() {
    }

    public WebFile(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
