package com.zenrelix.ascema.parsers.exceptions;

import org.apache.tika.metadata.Metadata;

/**
 * A document that is encrypted, so its text could not be read. It carries the metadata Tika had
 * read before it met the encryption (name, type, and often author or title), which can still be
 * checked against metadata patterns.
 */
public class PasswordProtectedWithMetadataException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Metadata metadata;

    public PasswordProtectedWithMetadataException(String message, Metadata metadata) {
        super(message);
        // Kept as given, not copied, so later changes to the metadata object show through
        // getMetadata.
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
