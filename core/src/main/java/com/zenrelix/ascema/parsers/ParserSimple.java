package com.zenrelix.ascema.parsers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * Reads the whole text of an uploaded file (a keyword list, a document to build a similar-file
 * pattern from) as one string, embedded documents included.
 */
public class ParserSimple {

    private final Parser parser;
    private final int writeLimit;

    ParserSimple(Parser parser, int writeLimit) {
        this.parser = parser;
        this.writeLimit = writeLimit;
    }

    /**
     * Text beyond the write limit is dropped. The stream is not closed.
     *
     * @param filename the file's name, which helps Tika tell its type
     * @throws IOException when the stream cannot be read or the file cannot be parsed (an
     * encrypted file included)
     */
    public String parse(InputStream is, String filename) throws IOException {
        // BodyContentHandler with a limit throws a SAXException once more text than the limit
        // arrives; the catch below keeps the text read up to then.
        BodyContentHandler handler = new BodyContentHandler(writeLimit);
        Metadata metadata = new Metadata();
        if (filename != null) {
            // The name only helps detection; without it Tika tells the type from the content
            // alone.
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, filename);
        }
        ParseContext context = ParserFactory.newParseContext();
        // With the parser in the context Tika also parses embedded documents.
        context.set(Parser.class, parser);
        try {
            parser.parse(is, handler, metadata, context);
        } catch (SAXException ex) {
            // Reaching the write limit is not an error: the text collected so far is returned.
            if (!WriteLimitReachedException.isWriteLimitReached(ex)) {
                throw new IOException("Could not parse " + filename, ex);
            }
        } catch (EncryptedDocumentException ex) {
            throw new IOException(filename + " is password protected", ex);
        } catch (TikaException ex) {
            throw new IOException("Could not parse " + filename, ex);
        }
        return handler.toString();
    }
}
