package com.zenrelix.ascema.parsers;

/**
 * The coarse kind of a file, as told by its extension or by Tika's detector.
 * Office documents built on zip (docx, xlsx, odt...) count as ZIP and other binary formats
 * (pdf, doc, images...) as BINARY, since the detector walks a type up to the first of these it
 * meets.
 */
public enum MimeType {
    TEXT,
    XML,
    JSON,
    ZIP,
    /**
     * Every other binary format listed by extension, such as pdf, images and executables.
     */
    BINARY,
    /** Empty content, or the type could not be told. */
    INVALID
}
