package com.zenrelix.ascema.parsers;

/**
 * Why a file could not be searched. The manager stores the ordinal, so constants are only ever
 * added at the end.
 */
public enum UnprocessableReason {
    /**
     * Any failure without a reason of its own.
     */
    OTHER,
    /**
     * Password protected or otherwise encrypted.
     */
    ENCRYPTED,
    /**
     * The file is empty.
     */
    ZERO_BYTE,
    /**
     * The parser stopped at its limit of extracted text.
     */
    WRITE_LIMIT
}
