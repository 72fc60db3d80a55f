/*
 * Serializable folder entry with data, label and a WebFile array.
 */
package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

public class WebFolder implements Serializable {
    
    private static final long serialVersionUID = 1;

    private String data;
    private String label;
    private WebFile[] files;

    public WebFolder() {
    }

    /**
     * Parameter order is label then data; files start as an empty array here but stay null with
     * the no-arg constructor until setFiles runs.
     */
    public WebFolder(String label, String data) {
        this.data = data;
        this.label = label;
        this.files = new WebFile[0];
    }
    
    public String getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }

    public WebFile[] getFiles() {
        return files;
    }
    
    public void setFiles(WebFile[] files) {
        this.files = files;
    }
}
