/*
 * Serializable name with an array of extensions; the constructor stores the array reference as
 * given and getExtensions returns that same array, while the no-arg constructor leaves both null.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class WebFileExtension implements Serializable {
    
    private static final long serialVersionUID = 1;

    private String name;
    private String[] extensions;

    public WebFileExtension(String name, String[] extensions) {
        this.name = name;
        this.extensions = extensions;
    }
    
    public WebFileExtension() {
    }

    public String getName() {
        return name;
    }

    public String[] getExtensions() {
        return extensions;
    }    
}
