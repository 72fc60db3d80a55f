/*
 * Pairs a file extension group, converted to its web form, with a running count used for tallying.
 */
package com.zenrelix.ascema.managerservice.rest.requests.retrieval;

import com.zenrelix.ascema.managerdomain.domain.FileExtension;
import com.zenrelix.ascema.managerdomain.web.WebFileExtension;

import java.io.Serializable;

public class FileExtensionCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private WebFileExtension fileExtension;

    private int count;

    /**
     * The package-private no-arg constructor leaves fileExtension null and count at zero.
     */
    FileExtensionCount() {
    }

    public FileExtensionCount(FileExtension fileExtension) {
        this.fileExtension = new WebFileExtension(fileExtension.getDisplayname(), fileExtension.getExtensions().toArray(new String[0]));
        // Starts at one because the object is created on the first occurrence. Later occurrences
        // call incrementCount, so three matches give a count of 3.
        this.count = 1;
    }

    public void incrementCount() {
        this.count++;
    }

    public WebFileExtension getFileExtension() {
        return fileExtension;
    }

    public int getCount() {
        return count;
    }

}
