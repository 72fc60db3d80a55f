package com.zenrelix.ascema.managerdomain.web;

import java.io.Serializable;

/**
 * Command object to retrain code - is filled out by the front end and sent to backend for processing
 *
 */
public class ReTrainCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the template being retrained. The old and new file arrays may be null if the front end
     * omits them.
     */
    private String templateName;
    private WebFileHolder[] oldFiles;
    private WebFileHolder[] newFiles;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public WebFileHolder[] getOldFiles() {
        return oldFiles;
    }

    public void setOldFiles(WebFileHolder[] oldFiles) {
        this.oldFiles = oldFiles;
    }

    public WebFileHolder[] getNewFiles() {
        return newFiles;
    }

    public void setNewFiles(WebFileHolder[] newFiles) {
        this.newFiles = newFiles;
    }
}
