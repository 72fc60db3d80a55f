package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.util.Optional;
import java.util.function.Function;

/**
 * The agent's cache of Microsoft 365 items it has parsed (drive files and mail attachments),
 * keyed by the item and its version, so an unchanged item is not fetched and parsed again.
 */
public class O365FileCache extends CacheBase<O365FileInfo> {

    public O365FileCache() {
        super("o365ccachecron", false);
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
     * @param key the item and its version, e.g. its id and last modified time
     * @param info makes the record, given the type the content has
     * @return empty when the content could not be fetched
     */
    public Optional<O365FileInfo> getFileInfo(String key, String filename, ContentSource content,
            Function<MimeType, O365FileInfo> info, ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb)
            throws Exception {
        Optional<O365FileInfo> cached = get(key);
        if (cached.isPresent() && cached.get().hasContent()) {
            return cached;
        }
        byte[] bytes = content.fetch();
        O365FileInfo fi = info.apply(detector.getType(bytes, filename));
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
