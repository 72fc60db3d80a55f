package com.zenrelix.ascema.parsers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.config.ServiceLoader;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.DefaultParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.ocr.TesseractOCRParser;

/**
 * Builds the parsers and the mime type detector.
 * <p>
 * All of them share one Tika set-up, which is costly to load; Tika's parsers and detectors are
 * thread safe, so one instance serves every job. OCR of images (and of scanned PDF pages) is off
 * until {@link #useOCR(String)} is called.
 */
public final class ParserFactory {

    private static final Logger LOG = Logger.getLogger(ParserFactory.class.getName());

    /** The most characters of text read from one file, embedded documents included. */
    static final int WRITE_LIMIT = 20_000_000;

    /** The most embedded documents (archive entries, attachments...) read from one file. */
    static final int MAX_EMBEDDED_RESOURCES = 10_000;

    /** Folder under the working folder where a Tesseract install shipped with the agent lives. */
    static final String TESSERACT_FOLDER = "tesseract";

    /**
     * Volatile because newParseContext reads it without the lock for every parse. A change applies
     * only to parses started after it.
     */
    private static volatile boolean ocrEnabled = false;
    /**
     * Volatile so the unlocked read in getParser never sees a half-built parser.
     */
    private static volatile Parser parser;
    /**
     * Only read and written inside the synchronized buildDetector.
     */
    private static TikaMimeTypeDetector detector;

    private ParserFactory() {
    }

    /**
     * Turns OCR on. A Tesseract install in the "tesseract" folder of the working folder is used
     * when there is one, otherwise Tesseract is looked for on the PATH; with neither, images give
     * no text.
     */
    public static synchronized void useOCR(String workingFolder) {
        Path tesseract = Paths.get(workingFolder, TESSERACT_FOLDER);
        if (Files.isDirectory(tesseract)) {
            // The parser is replaced only when the folder exists. Parsers built before this call
            // keep the parser they were given.
            parser = buildParser(tesseract);
        }
        // With no folder, OCR still runs if Tesseract is found on the PATH.
        ocrEnabled = true;
    }

    public static synchronized void disableOCR() {
        // A parser built for a Tesseract folder is kept. Only the per-parse context turns OCR off.
        ocrEnabled = false;
    }

    /**
     * A parser that reports the text of a file and of every document embedded in it, without
     * keeping the XHTML.
     */
    public static ParserRecursive buildRecurisveParser() {
        return buildRecurisveParser(false);
    }

    /**
     * @param keepXml whether each result also carries the document's XHTML
     */
    public static ParserRecursive buildRecurisveParser(boolean keepXml) {
        // The shared parser is taken when this object is built, not at each parse.
        return new ParserRecursive(getParser(), keepXml, WRITE_LIMIT, MAX_EMBEDDED_RESOURCES);
    }

    /**
     * A parser that gives the whole text of a file, embedded documents included, as one string.
     */
    public static ParserSimple buildSimpleParser() {
        return new ParserSimple(getParser(), WRITE_LIMIT);
    }

    public static synchronized TikaMimeTypeDetector buildDetector() {
        if (detector == null) {
            try {
                detector = new TikaMimeTypeDetector();
            } catch (TikaException | IOException ex) {
                // The detector stays null, so the next call tries again.
                throw new IllegalStateException("Could not load the Tika configuration", ex);
            }
        }
        return detector;
    }

    /**
     * A context for one parse, which tells Tika whether to run OCR.
     */
    static ParseContext newParseContext() {
        ParseContext context = new ParseContext();
        TesseractOCRConfig ocrConfig = new TesseractOCRConfig();
        // Read per parse, so each parse follows the OCR switch as it stood when it began.
        ocrConfig.setSkipOcr(!ocrEnabled);
        context.set(TesseractOCRConfig.class, ocrConfig);
        return context;
    }

    private static Parser getParser() {
        // The volatile field is read once into a local, so the fast path takes no lock.
        Parser ret = parser;
        if (ret == null) {
            synchronized (ParserFactory.class) {
                if (parser == null) {
                    // Built with Tesseract looked for on the PATH.
                    parser = buildParser(null);
                }
                ret = parser;
            }
        }
        return ret;
    }

    /**
     * Tika's auto-detecting parser over every parser on the classpath.
     *
     * @param tesseractFolder folder of a Tesseract install to use for OCR, or null for the default
     * (Tesseract on the PATH)
     */
    private static Parser buildParser(Path tesseractFolder) {
        try {
            TikaConfig config = new TikaConfig();
            if (tesseractFolder == null) {
                return new AutoDetectParser(config);
            }
            TesseractOCRParser ocr = new TesseractOCRParser();
            ocr.setTesseractPath(tesseractFolder.toString());
            Path tessdata = tesseractFolder.resolve("tessdata");
            // Without a tessdata folder, Tesseract uses its own default language data.
            if (Files.isDirectory(tessdata)) {
                ocr.setTessdataPath(tessdata.toString());
            }
            // A failure here is a TikaException, which falls back to the default parser below.
            ocr.initialize(Collections.emptyMap());
            // The classpath's own Tesseract parser is left out, so the configured one is the only
            // OCR parser.
            Parser others = new DefaultParser(config.getMediaTypeRegistry(), new ServiceLoader(),
                    Set.of(TesseractOCRParser.class));
            return new AutoDetectParser(config.getDetector(), others, ocr);
        } catch (IOException ex) {
            // Unchecked so the build methods need no throws clause.
            throw new UncheckedIOException(ex);
        } catch (TikaException ex) {
            if (tesseractFolder != null) {
                LOG.log(Level.WARNING, "Tesseract in {0} could not be used: {1}", new Object[]{tesseractFolder, ex.getMessage()});
                // The retry passes null, so it cannot come back here and recurse again.
                return buildParser(null);
            }
            // Without a Tesseract folder, a TikaException means the Tika configuration itself
            // cannot be loaded.
            throw new IllegalStateException("Could not load the Tika configuration", ex);
        }
    }
}
