/*
 * A Tika recursive parser handler that, at the end of the container document and of each embedded
 * document, either hands the extracted text to the callback or reports why the document is
 * unusable. A document goes to the error path if Tika recorded an embedded-stream exception for
 * it, or if its text is empty after leading whitespace is stripped. The error path checks the
 * encryption flag, then the write-limit flag, then the first line of the exception. The callback
 * can therefore fire several times for one file.
 */
package com.zenrelix.ascema.parsers.recursive;

import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.util.Optional;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.sax.AbstractRecursiveParserWrapperHandler;
import org.apache.tika.sax.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes the content of each parsed document, including embedded ones,
 * to the callback, or reports why it could not be processed.
 */
public class AscemaRecursiveMetadataParserHandler extends AbstractRecursiveParserWrapperHandler {

    private static final long serialVersionUID = 42L;
    private final IParserCallback callback;
    private static final Logger LOG = Logger.getLogger(AscemaRecursiveMetadataParserHandler.class.getName());

    /**
     * Pairs the plain text with its XML form; the XML is empty unless the handler was an
     * AscemaTeeContentHandler.
     */
    private record ContentAndXml(String content, String xml)
    {
    }



    public AscemaRecursiveMetadataParserHandler(ContentHandlerFactory contentHandlerFactory, IParserCallback callback) {
        // A value of -1 is Tika's setting for no limit on embedded resources.
        this(contentHandlerFactory, -1, callback);
    }

    public AscemaRecursiveMetadataParserHandler(ContentHandlerFactory contentHandlerFactory, int maxEmbeddedResources, IParserCallback callback) {
        super(contentHandlerFactory, maxEmbeddedResources);
        this.callback = callback;

    }

    /**
     * Called before parsing each embedded document.
     * <p>
     * @param contentHandler
     * @param metadata
     */
    @Override
    public void startEmbeddedDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException {
        super.startEmbeddedDocument(contentHandler,metadata);

    }

    @Override
    public void endEmbeddedDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException {
        super.endEmbeddedDocument(contentHandler, metadata);
        // Each embedded document is handled as soon as it ends, before the container's own
        // endDocument runs.
        handleCallbackOrError(contentHandler, metadata);
    }

    @Override
    public void endDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException {
        super.endDocument(contentHandler, metadata);
        handleCallbackOrError(contentHandler, metadata);
    }

    private void handleCallbackOrError(ContentHandler contentHandler, Metadata metadata) throws SAXException {
        // A recorded exception sends the document to the error path even if some text was
        // extracted.
        String[] anyException = metadata.getValues(TikaCoreProperties.TIKA_META_EXCEPTION_EMBEDDED_STREAM);
        if (anyException != null && anyException.length > 0) {
            handleError(metadata);
        } else {
            ContentAndXml content = getContent(contentHandler);
            // Whitespace-only text is stripped to empty here, so it is also handled as an error.
            if (content != null && !content.content.isEmpty()) {
                ParseResult ret = new ParseResult(content.content, content.xml, metadata);
                callback.callback(ret);
            } else {
                handleError(metadata);
            }
        }
    }

    /**
     * Reports to the callback why a document could not be processed.
     */
    private void handleError(Metadata metadata) {

        // The encryption flag is checked first, so an encrypted document is reported as password
        // protected even if a write limit or another exception is also recorded.
        String encryptedMd = metadata.get(TikaCoreProperties.IS_ENCRYPTED);
        if (encryptedMd != null && encryptedMd.equals("true")) {
            callback.onPasswordProtected(new PasswordProtectedWithMetadataException("Unable to process: document is encrypted", metadata));
            return;
        }

        //the first line of the embedded stream exception, if any
        String topline = "";
        String writeLimit = metadata.get(TikaCoreProperties.WRITE_LIMIT_REACHED);
        
        String path = metadata.get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH);
        String[] anyException = metadata.getValues(TikaCoreProperties.TIKA_META_EXCEPTION_EMBEDDED_STREAM);
        if (anyException != null && anyException.length > 0) {
            // Only the first three lines are logged. A message made only of newlines splits into
            // an empty array, which the length check below covers.
            String[] errlines = anyException[0].split("\n");
            int len = Math.min(errlines.length, 3);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                builder.append(errlines[i]).append("\n");
            }
            LOG.warning(builder.toString());
            if (errlines.length > 0) {
                topline = errlines[0];
            }
        }
        // A reached write limit is reported before any exception text is interpreted.
        if (writeLimit != null && writeLimit.equals("true")) {
            callback.onUnProcessable(new UnprocessableFileException(path, topline, UnprocessableReason.WRITE_LIMIT));
            return;
        } //else continue:
        if (!topline.isEmpty()) {
            // Any first line mentioning "encrypted" is reported as password protected, with Tika's
            // exception class prefix removed from the message.
            if (topline.contains("encrypted")) {
                callback.onPasswordProtected(new PasswordProtectedWithMetadataException(topline.replace("org.apache.tika.exception.EncryptedDocumentException:", ""), metadata));
            } else {
                //any other error

                Optional<UnprocessableFileException> opt = UnprocessableFileException.fromString(path, topline);
                // If fromString yields nothing, no callback is made. With no exception line at
                // all, nothing is reported either, so an empty document without errors produces no
                // callback.
                if (opt.isPresent()) {
                    callback.onUnProcessable(opt.get());
                }
            }

        }
    }

    /**
     * Checks the contenthandler for any information.
     * @param handler the handler
     * @return the extracted text and xml, both empty if nothing was extracted
     */
    private ContentAndXml getContent(ContentHandler handler) {

        // A plain DefaultHandler collects no text, so it falls through to the empty pair.
        if (!handler.getClass().equals(DefaultHandler.class)) {
            //our own handler also collects the xml
            if (handler instanceof AscemaTeeContentHandler tee) {
                String content = tee.getText().toString();
                String xml = tee.getXml().toString();
                if (content != null) {
                    String ret = stripStart(content);
                    if (ret.length() > 0) {
                        return new ContentAndXml(ret, xml);
                    }
                }


            } else {
                // Any other handler's toString is taken as its text, with no XML.
                String content = handler.toString();
                if (content != null) {
                    String ret = stripStart(content);
                    if (ret.length() > 0) {
                        return new ContentAndXml(ret, "");
                    }
                }

            }


        }
        return new ContentAndXml("", "");
    }

    /**
     * Removes leading whitespace. Safe for strings of length 0.
     */
    private String stripStart(final String str) {
        // For example, "  \tabc" advances start to 3 and returns "abc"; an all-whitespace string
        // returns "".
        int strLen = str.length();
        if (strLen == 0) {
            return str;
        }
        int start = 0; 
        while ((start != strLen) && Character.isWhitespace(str.charAt(start))) {
            start++;
        }
        return str.substring(start);
    }

}
