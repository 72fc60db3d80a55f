package com.zenrelix.ascema.parsers;

import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.parsers.recursive.AscemaRecursiveMetadataParserHandler;
import com.zenrelix.ascema.parsers.recursive.AscemaTeeContentHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.RecursiveParserWrapper;
import org.apache.tika.sax.ContentHandlerFactory;
import org.apache.tika.sax.WriteLimiter;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses a file and every document embedded in it (archive entries, e-mail attachments, objects
 * in office files...), handing each document's text and metadata to the callback as soon as it
 * is read, so a large archive is never held in memory whole.
 * <p>
 * Encrypted documents come back through onPasswordProtected with the metadata read so far;
 * documents that cannot be read at all (empty, corrupt, unreadable) through onUnProcessable.
 */
public class ParserRecursive {

    private static final Logger LOG = Logger.getLogger(ParserRecursive.class.getName());

    private final RecursiveParserWrapper wrapper;
    private final HandlerFactory handlerFactory;
    private final int maxEmbeddedResources;

    ParserRecursive(Parser parser, boolean keepXml, int writeLimit, int maxEmbeddedResources) {
        // One wrapper serves every parse. Per-parse state lives in the handler made for each call.
        this.wrapper = new RecursiveParserWrapper(parser);
        this.handlerFactory = new HandlerFactory(keepXml, writeLimit);
        this.maxEmbeddedResources = maxEmbeddedResources;
    }

    public void parse(ParserHints hints, Path path, IParserCallback callback) {
        Metadata metadata = newMetadata(hints);
        try (TikaInputStream stream = TikaInputStream.get(path, metadata)) {
            parse(stream, metadata, reportedPath(hints, path.toString()), callback);
        } catch (IOException ex) {
            // A file that cannot be opened is reported under the hint's path when there is one,
            // else its real path.
            callback.onUnProcessable(new UnprocessableFileException(reportedPath(hints, path.toString()), ex));
        }
    }

    /**
     * Parses a stream; the stream is not closed.
     */
    public void parse(ParserHints hints, InputStream stream, IParserCallback callback) {
        Metadata metadata = newMetadata(hints);
        // A stream has no path of its own, so it is reported under the hint's path or "".
        parse(stream, metadata, reportedPath(hints, ""), callback);
    }

    private void parse(InputStream stream, Metadata metadata, String path, IParserCallback callback) {
        // A new handler for each parse, so the embedded-document count and the callback belong to
        // this file only.
        AscemaRecursiveMetadataParserHandler handler =
                new AscemaRecursiveMetadataParserHandler(handlerFactory, maxEmbeddedResources, callback);
        try {
            wrapper.parse(stream, handler, metadata, ParserFactory.newParseContext());
        } catch (ZeroByteFileException ex) {
            callback.onUnProcessable(new UnprocessableFileException(path, ex.getMessage(), UnprocessableReason.ZERO_BYTE));
        } catch (IOException | SAXException | TikaException ex) {
            // The handler has already reported an encrypted file as password protected.
            if (!"true".equals(metadata.get(TikaCoreProperties.IS_ENCRYPTED))) {
                // Any other failure is logged at INFO and reported once for the whole file as
                // unprocessable.
                LOG.log(Level.INFO, "Could not parse {0}: {1}", new Object[]{path, ex.getMessage()});
                callback.onUnProcessable(new UnprocessableFileException(path, ex));
            }
        }
    }

    private static Metadata newMetadata(ParserHints hints) {
        Metadata metadata = new Metadata();
        String name = hints.getFileName();
        // An empty name, as from a path ending in a separator, is not given to Tika.
        if (name != null && !name.isEmpty()) {
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
        }
        return metadata;
    }

    private static String reportedPath(ParserHints hints, String fallback) {
        // The hint's path wins over the real one, so a temporary copy is reported under the name
        // the caller knows.
        return hints.getFilePath() != null ? hints.getFilePath() : fallback;
    }

    /**
     * Gives each document its own collecting handler. As a WriteLimiter it lets the recursive
     * wrapper cap the text of the whole file, embedded documents included: the parse stops at the
     * cap, the text read so far is still reported, and the document where it stopped is flagged
     * as having reached the write limit (reported as WRITE_LIMIT when it gave no text).
     */
    private static final class HandlerFactory implements ContentHandlerFactory, WriteLimiter {

        private static final long serialVersionUID = 1L;

        private final boolean keepXml;
        private final int writeLimit;

        HandlerFactory(boolean keepXml, int writeLimit) {
            this.keepXml = keepXml;
            this.writeLimit = writeLimit;
        }

        @Override
        public ContentHandler getNewContentHandler() {
            // A fresh handler per document, so the text of one document never runs into the next.
            return new AscemaTeeContentHandler(keepXml);
        }

        /**
         * Not used: the recursive wrapper only asks for in-memory handlers.
         */
        @Override
        public ContentHandler getNewContentHandler(OutputStream os, Charset charset) {
            // Throws rather than write to a stream that nothing would read.
            throw new UnsupportedOperationException("Content is collected in memory");
        }

        @Override
        public int getWriteLimit() {
            // The cap counts the characters of all documents of one file together, not of each
            // document.
            return writeLimit;
        }

        @Override
        public boolean isThrowOnWriteLimitReached() {
            // True makes the parse stop at the cap instead of reading the rest of the file only to
            // drop its text.
            return true;
        }
    }
}
