package com.zenrelix.ascema.parsers;

/**
 * What the caller knows about the file being parsed. The file path gives Tika the file name, so
 * a file whose content alone is ambiguous (or that is read from a stream or a temporary copy) is
 * detected by its real extension.
 */
public class ParserHints {

    private final String filePath;

    private ParserHints(String filePath) {
        this.filePath = filePath;
    }

    public static ParserHints fromJustFilePath(String filePath) {
        return new ParserHints(filePath);
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The last element of the path; either separator is accepted, as paths may come from Windows
     * agents.
     */
    String getFileName() {
        if (filePath == null) {
            return null;
        }
        // "C:\docs\a.pdf" and "/docs/a.pdf" both give "a.pdf". With no separator, cut is -1 and
        // the whole path is kept. A path ending in a separator gives "".
        int cut = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return filePath.substring(cut + 1);
    }
}
