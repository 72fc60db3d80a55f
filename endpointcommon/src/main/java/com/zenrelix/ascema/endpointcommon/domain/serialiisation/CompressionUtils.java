package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of stored blobs.
 */
public final class CompressionUtils {

    private CompressionUtils() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing writes the GZIP trailer. The array is taken after that, or decompress would find
        // the data cut short.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    /**
     * @throws IOException if the data is not GZIP compressed or is cut short
     */
    public static byte[] decompress(byte[] data) throws IOException {
        // Empty input has no GZIP header and fails here with an IOException.
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gz.readAllBytes();
        }
    }
}
