package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

/**
 * Told what goes wrong while a search goes through files or items.
 */
public interface IIterationErrorsCallback {

    /**
     * A file, or a document in it, could not be read.
     *
     * @param link a link that opens the item, for cloud items; else empty
     */
    void onUnprocessable(UnprocessableFileException ex, String link);

    /**
     * A file, or a document in it, is encrypted.
     *
     * @param path the file's path, followed for an embedded document by its path in the file
     * @param message the parser's message
     */
    void onPasswordProtected(String path, String link, String message);

    /**
     * The platform searched cannot be reached, so the search cannot go on.
     */
    void onNoCloudConnection(String reason);

    /**
     * The platform failed to answer a request about one item; the search goes on without it.
     *
     * @param path the item, or what was being fetched; may be empty
     */
    void onServerFiveHundred(String path, String message, NamedArea area);
}
