/*
 * Serializable holder of only the file name taken from a FileHolder; fh must be non-null, and the
 * no-arg constructor leaves the name null.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;

import java.io.Serializable;

public class WebFileHolder implements Serializable {
    
    private static final long serialVersionUID = 1;

    private String name;

    public WebFileHolder() {
    }
    
    public WebFileHolder(FileHolder fh) {
        this.name = fh.getFileName();
    }

    public String getName() {
        return name;
    }
}
