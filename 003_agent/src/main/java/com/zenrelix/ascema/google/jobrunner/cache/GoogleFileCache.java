package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.util.Optional;
import java.util.function.Function;

/**
 * The agent's cache of the Google Drive files it has parsed, keyed by the file and its version,
 * so an unchanged file is not fetched and parsed again.
 */
public class GoogleFileCache extends CacheBase<GoogleFileInfo> {

    public GoogleFileCache() {
        this("googleccachecron");
    }

    protected GoogleFileCache(String tableName) {
        super(tableName, false);
    }

    /**
     * Fetches what fetches its content.
     */
    public interface ContentSource {

        byte[] fetch() throws Exception;
    }

    /**
     * The item with its content parsed: the cached record when the key was seen, else the content
     * fetched, its type told, and (when the search looks into that type) parsed and kept.
     *
     * @param key the item and its version, e.g. its id and version number
     * @param info makes the record, given the type the content has
     */
    public Optional<GoogleFileInfo> getFileInfo(String key, String filename, ContentSource content,
            Function<MimeType, GoogleFileInfo> info, ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb)
            throws Exception {
        Optional<GoogleFileInfo> cached = get(key);
        if (cached.isPresent() && cached.get().hasContent()) {
            return cached;
        }
        byte[] bytes = content.fetch();
        GoogleFileInfo fi = info.apply(detector.getType(bytes, filename));
        if (fi.supportedMimeType(extensionMatcher)) {
            runParser(bytes, key, fi.getPath(), cb, fi, fi.getLink(), false);
            for (FileInfoSubPart part : fi.getSubParts()) {
                part.setLink(fi.getLink());
            }
            put(key, fi);
        }
        return Optional.of(fi);
    }
}
