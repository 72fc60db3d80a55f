/*
 * Maps a file's bytes or path, plus its name, to one of the project's MimeType categories. The
 * name's extension is looked up in CommonFileTypes first. Only when that lookup misses does Tika's
 * detector examine the content, with the name passed as a hint. The detected Tika type is then
 * walked up Tika's type hierarchy until it reaches XML, JSON, TEXT, BINARY or ZIP. Failures are
 * logged and returned as INVALID rather than thrown. The Tika config, detector and registry are
 * built once in the constructor and shared by every call.
 */
package com.zenrelix.ascema.parsers;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;

/**
 * Detects the mime type of a file.
 *
 * Looks at the file extension first and only falls back to Tika's
 * detector on the content when the extension is not a known one.
 */
public class TikaMimeTypeDetector {
    private static final Logger LOG = Logger.getLogger(TikaMimeTypeDetector.class.getName());
    private final TikaConfig tika;
    private final Detector detector;
    private final MediaTypeRegistry registry;

    /**
     * Log level used when a name with an extension is not found by the quick CommonFileTypes
     * lookup.
     */
    private static final Level MISS_LEVEL = Level.INFO;

    TikaMimeTypeDetector() throws TikaException, IOException {
        this.tika = new TikaConfig();
        this.detector =  tika.getDetector();
        this.registry = tika.getMediaTypeRegistry();
    }

    /**
     * Null or empty bytes return INVALID before any lookup, so an empty file named data.json gives
     * INVALID, not JSON.
     */
    public MimeType getType(byte[] bytes, String filename){
        if (bytes == null || bytes.length == 0){
            return MimeType.INVALID;
        }
        Optional<MimeType> type = CommonFileTypes.getType(filename);
        if (type.isPresent()){
            return type.get();
        }
        Metadata metadata = new Metadata();
        // Setting resourceName lets Tika's detector weigh the filename alongside the content
        // bytes.
        metadata.set("resourceName", filename);

        try(TikaInputStream stream = TikaInputStream.get(bytes, metadata)) {
            MediaType mimetype = detector.detect(stream, metadata);
            // A dot in the name means an extension was present but unknown to CommonFileTypes, so
            // the extension and Tika's answer are logged.
            if (filename.contains(".")) {
                //the extension was not one of the common file types
                LOG.log(MISS_LEVEL, "mime type miss {0} was {1}", new Object[]{filename, mimetype});
            }

            return fromMediaType(mimetype);
        } catch (Throwable ex ) {
            LOG.log(Level.WARNING, ex.getMessage());
        }

        return MimeType.INVALID;
    }

    /**
     * Unlike the byte variant, there is no empty-content check here, and the absolute path is
     * given to Tika as the resource name.
     */
    public MimeType getType(Path path){

        Optional<MimeType> type = CommonFileTypes.getType(path);
        if (type.isPresent()){
            return type.get();
        }
        Metadata metadata = new Metadata();
        metadata.set("resourceName", path.toAbsolutePath().toString());

        MediaType mimetype;
        try(TikaInputStream stream = TikaInputStream.get(path)) {
            mimetype = detector.detect(stream, metadata);


        } catch (Throwable t) {
            LOG.warning(t.getMessage());
            return MimeType.INVALID;
        }


        return fromMediaType(mimetype);
    }

    /**
     * Recurses on the supertype until one of the checks matches; a type with no supertype yields
     * null, which ends the walk with INVALID. CSV deliberately collapses to TEXT.
     */
    private MimeType fromMediaType(MediaType mt){
        if (mt == null){
            return MimeType.INVALID;
        }
        if (isXML(mt)){
            return MimeType.XML;
        } else if (isJSON(mt)){
            return MimeType.JSON;
        } else if (isText(mt)){
            return MimeType.TEXT;
        } else if (isCSV(mt)){
            return MimeType.TEXT;
        } else if (mt.equals(MediaType.OCTET_STREAM)){
            return MimeType.BINARY;
        } else if (mt.equals(MediaType.APPLICATION_ZIP)){
            return MimeType.ZIP;
        } else {
            //walk up the type hierarchy until a known type or none is left
            return fromMediaType(registry.getSupertype(mt));
        }
    }

    private boolean isXML(MediaType mt){
        return mt.equals(MediaType.APPLICATION_XML);
    }

    private boolean isJSON(MediaType mt){
        // Matches any top-level type whose subtype is json, for example application/json or
        // text/json.
        return mt.getSubtype().equals("json");
    }

    private boolean isText(MediaType mt){
        // Tika's EMPTY type is treated as text too.
        return mt.equals(MediaType.TEXT_HTML) || mt.equals(MediaType.TEXT_PLAIN) || mt.equals(MediaType.EMPTY);
    }
    private boolean isCSV(MediaType mt){
        return mt.getSubtype().equals("csv");
    }


}
