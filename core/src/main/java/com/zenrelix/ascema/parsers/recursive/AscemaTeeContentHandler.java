package com.zenrelix.ascema.parsers.recursive;

import java.io.StringWriter;

import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the body text of one document and, when asked, its whole XHTML as well, in a single
 * pass of the parser.
 */
public class AscemaTeeContentHandler extends TeeContentHandler {

    private final StringWriter text;
    private final ContentHandler xml;

    public AscemaTeeContentHandler(boolean keepXml) {
        // ToXMLContentHandler writes to its own buffer, so its toString() is the XHTML collected.
        this(new StringWriter(), keepXml ? new ToXMLContentHandler() : null);
    }

    private AscemaTeeContentHandler(StringWriter text, ContentHandler xml) {
        // TeeContentHandler needs a handler for each branch; DefaultHandler ignores every event,
        // so only the body text is collected when XML is not kept.
        super(new BodyContentHandler(text), xml == null ? new DefaultHandler() : xml);
        this.text = text;
        this.xml = xml;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * The XHTML, or empty when it is not kept.
     */
    public String getXml() {
        return xml == null ? "" : xml.toString();
    }
}
