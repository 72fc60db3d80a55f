package com.zenrelix.ascema.managerdomain.domain;

import java.io.Serializable;

/**
 * Serializable value holding a name, a hash and a filename. All three are set through the
 * constructor and left null by the no-arg form.
 */
public class SavedSimilarFile  implements Serializable {
    private static final long serialVersionUID = 42L;

    private String name;
    private String hash;
    private String filename;

    public SavedSimilarFile() {
    }

    public SavedSimilarFile(String name, String hash, String filename) {
        this.name = name;
        this.hash = hash;
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public String getFilename() {
        return filename;
    }

}
