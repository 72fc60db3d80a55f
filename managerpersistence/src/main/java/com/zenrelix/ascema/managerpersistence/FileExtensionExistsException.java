/*
 * Checked exception that FileExtensionStore.createFileExtension throws when the requested display
 * name is already stored.
 */
package com.zenrelix.ascema.managerpersistence;

public class FileExtensionExistsException extends Exception {

    private static final long serialVersionUID = 42L;

    public FileExtensionExistsException()
    {
        
    }
    public FileExtensionExistsException(String message)
    {
        super(message);
    }
}
