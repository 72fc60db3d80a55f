package com.zenrelix.ascema.parsers.exceptions;

import com.zenrelix.ascema.parsers.UnprocessableReason;

import java.util.Locale;
import java.util.Optional;

/**
 * A file, or a document embedded in one, that could not be read, with the reason.
 */
public class UnprocessableFileException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final String reasonString;
    private final UnprocessableReason reasonType;

    public UnprocessableFileException(String path, String reasonString, UnprocessableReason reasonType) {
        super(reasonString);
        this.path = path;
        this.reasonString = reasonString;
        this.reasonType = reasonType;
    }

    /**
     * A file that failed with the given error; the reason is the error's class and message, in
     * the form Tika records for embedded documents.
     */
    public UnprocessableFileException(String path, Throwable cause) {
        // Throwable.toString() is the class name, then ": " and the message if there is one; the
        // same string is the message and the reason.
        super(cause.toString(), cause);
        this.path = path;
        this.reasonString = cause.toString();
        // A thrown error is always OTHER, even one about encryption; only fromString looks at the
        // text.
        this.reasonType = UnprocessableReason.OTHER;
    }

    /**
     * Builds the exception from the first line of an exception Tika recorded for an embedded
     * document ("class: message"). An archive entry that could not be read because it is
     * encrypted (e.g. "Unsupported feature encryption used in entry x") gives ENCRYPTED, any other
     * error OTHER. A blank line is no error and gives empty.
     */
    public static Optional<UnprocessableFileException> fromString(String path, String exceptionLine) {
        if (exceptionLine == null || exceptionLine.isBlank()) {
            return Optional.empty();
        }
        // Trimmed so surrounding spaces of the recorded line do not end up in the reason.
        String reason = exceptionLine.trim();
        // Root locale keeps the lower-casing independent of the default locale. Any mention of
        // "encrypt" ("encrypted", "encryption") gives ENCRYPTED.
        UnprocessableReason type = reason.toLowerCase(Locale.ROOT).contains("encrypt")
                ? UnprocessableReason.ENCRYPTED : UnprocessableReason.OTHER;
        return Optional.of(new UnprocessableFileException(path, reason, type));
    }

    /**
     * The file's path; for an embedded document, its path inside the file.
     */
    public String getPath() {
        return path;
    }

    public String getReasonString() {
        return reasonString;
    }

    public UnprocessableReason getReasonType() {
        return reasonType;
    }
}
