package com.zenrelix.ascema.parsers;

import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

/**
 * Receives what the recursive parser finds in a file: one call per document that gave text
 * (the file itself and each embedded document), or the reason a document could not be read.
 */
public interface IParserCallback {

    /**
     * May be called many times in one parse: once for the file and once for each embedded document
     * that gave text.
     */
    void callback(ParseResult res);

    void onUnProcessable(UnprocessableFileException ex);

    void onPasswordProtected(PasswordProtectedWithMetadataException ex);
}
