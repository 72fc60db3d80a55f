package com.zenrelix.ascema.endpointcommon.jms;

/**
 * A message could not be encrypted or decrypted with the key given, for example because the key
 * is missing or belongs to another manager, or because the text was altered.
 */
public class KeyException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps serialised instances readable across
     * recompiles.
     */
    private static final long serialVersionUID = 1L;

    public KeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
