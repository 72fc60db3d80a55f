package com.zenrelix.ascema.parsers;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The kind of the commonest files, told by extension alone so their content need not be read.
 * Each kind is the one Tika's detector arrives at for that extension.
 */
public final class CommonFileTypes {

    /**
     * Keys must be lower case, because getType lower-cases the extension before the lookup.
     * Map.ofEntries rejects a duplicate key when the class loads.
     */
    private static final Map<String, MimeType> BY_EXTENSION = Map.ofEntries(
            Map.entry("txt", MimeType.TEXT),
            Map.entry("csv", MimeType.TEXT),
            Map.entry("tsv", MimeType.TEXT),
            Map.entry("log", MimeType.TEXT),
            Map.entry("md", MimeType.TEXT),
            Map.entry("htm", MimeType.TEXT),
            Map.entry("html", MimeType.TEXT),
            Map.entry("eml", MimeType.TEXT),
            Map.entry("rtf", MimeType.TEXT),
            Map.entry("xml", MimeType.XML),
            Map.entry("json", MimeType.JSON),
            Map.entry("zip", MimeType.ZIP),
            Map.entry("docx", MimeType.ZIP),
            Map.entry("xlsx", MimeType.ZIP),
            Map.entry("pptx", MimeType.ZIP),
            Map.entry("docm", MimeType.ZIP),
            Map.entry("xlsm", MimeType.ZIP),
            Map.entry("odt", MimeType.ZIP),
            Map.entry("ods", MimeType.ZIP),
            Map.entry("odp", MimeType.ZIP),
            Map.entry("pdf", MimeType.BINARY),
            Map.entry("doc", MimeType.BINARY),
            Map.entry("xls", MimeType.BINARY),
            Map.entry("ppt", MimeType.BINARY),
            Map.entry("msg", MimeType.BINARY),
            Map.entry("pst", MimeType.BINARY),
            Map.entry("7z", MimeType.BINARY),
            Map.entry("rar", MimeType.BINARY),
            Map.entry("gz", MimeType.BINARY),
            Map.entry("jpg", MimeType.BINARY),
            Map.entry("jpeg", MimeType.BINARY),
            Map.entry("png", MimeType.BINARY),
            Map.entry("gif", MimeType.BINARY),
            Map.entry("exe", MimeType.BINARY),
            Map.entry("dll", MimeType.BINARY));

    private CommonFileTypes() {
    }

    /**
     * The kind for the file name's extension (case ignored), or empty when the name has no
     * extension or an uncommon one.
     */
    public static Optional<MimeType> getType(String filename) {
        // Only the last dot counts: "report.tar.gz" gives "gz" and ".txt" gives "txt". A name
        // ending in a dot gives an empty extension, which matches no entry.
        int dot = filename.lastIndexOf('.');
        if (dot < 0) {
            return Optional.empty();
        }
        // Locale.ROOT keeps the result free of the default locale. Under a Turkish locale "GIF"
        // would lower-case to a dotless i and miss "gif".
        String ext = filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Optional.ofNullable(BY_EXTENSION.get(ext));
    }

    public static Optional<MimeType> getType(Path path) {
        // getFileName is null for a root path, which has no name.
        Path name = path.getFileName();
        return name == null ? Optional.empty() : getType(name.toString());
    }
}
