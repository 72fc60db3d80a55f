package com.zenrelix.ascema.connectappcommon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * The connect app gzips its answers before encrypting them.
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /**
     * The UTF-8 text of gzipped data.
     */
    public static String decompress(byte[] data) throws IOException {
        // The GZIP header is read here, so data that is not gzip fails with an IOException before
        // anything is decoded.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // The whole decompressed text is held in memory at once.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
