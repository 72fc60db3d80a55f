package com.zenrelix.ascema.parsers;

import org.apache.tika.metadata.Metadata;

/**
 * The text of one parsed document (a file, or a document embedded in it), its XHTML when that was
 * kept, and its metadata.
 */
public class ParseResult {

    private final String text;
    private final String xml;
    private final ParsedMetadata metadata;

    public ParseResult(String text, String xml, Metadata metadata) {
        this.text = text;
        this.xml = xml;
        // The metadata is copied, so later changes to the Tika object do not show here.
        this.metadata = new ParsedMetadata(metadata);
    }

    public ParseResult(String text, Metadata metadata) {
        // getXml then gives the empty string, not null.
        this(text, "", metadata);
    }

    /**
     * A result with metadata only, for a document whose text could not be read (e.g. an encrypted
     * one).
     */
    public ParseResult(Metadata metadata) {
        // Text and XHTML are both empty, so such a result looks, by its text, like a document with
        // no words.
        this("", "", metadata);
    }

    public String getText() {
        return text;
    }

    /**
     * The XHTML Tika produced, or empty when the parser was not asked to keep it.
     */
    public String getXml() {
        return xml;
    }

    public ParsedMetadata getMetadata() {
        return metadata;
    }
}
