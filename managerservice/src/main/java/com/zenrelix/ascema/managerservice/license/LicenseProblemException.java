package com.zenrelix.ascema.managerservice.license;

/**
 * A licence could not be installed: its text did not parse or verify against the key ring, or
 * the licence file could not be written. The licence in use before stays in force.
 */
public class LicenseProblemException extends Exception {

    /**
     * Exception is Serializable, and a fixed value keeps the serialized form's version stable.
     */
    private static final long serialVersionUID = 1L;

    public LicenseProblemException(String message, Throwable cause) {
        super(message, cause);
    }
}
