package com.zenrelix.ascema.endpointclassification.types;

import java.io.InputStream;

/**
 * A named file given to the classification model, such as an uploaded example. The stream is held
 * unread, so it must stay open until the model has read it.
 */
public class FileHolder {

    private final String fileName;
    private final InputStream inputStream;

    public FileHolder(String fileName, InputStream inputStream) {
        this.fileName = fileName;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
