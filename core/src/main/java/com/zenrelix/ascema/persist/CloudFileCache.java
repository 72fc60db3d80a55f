package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.fileinfo.CloudFileInfo;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The agent's cache of a cloud platform's items it has parsed (drive files and mail
 * attachments), keyed by the item and its version, so an unchanged item is not fetched and
 * parsed again; each platform keeps its own table.
 */
public class CloudFileCache extends CacheBase<CloudFileInfo> {

    /**
     * The second argument is passed as the shown code has it; this class gives it no other
     * meaning.
     */
    protected CloudFileCache(String tableName) {
        super(tableName, false);
    }

    /**
     * The item with its content parsed: the cached record when the key was seen, else the content
     * fetched, its type told, and (when the search looks into that type) parsed and kept.
     *
     * @param key the item and its version, e.g. its id and last modified time
     * @param content fetches the item's content
     * @param info makes the record, given the type the content has
     */
    public Optional<CloudFileInfo> getFileInfo(String key, String filename, Callable<byte[]> content,
            Function<MimeType, CloudFileInfo> info, ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb)
            throws Exception {
        Optional<CloudFileInfo> cached = get(key);
        // A record kept without content counts as a miss, so the item is fetched and parsed again.
        if (cached.isPresent() && cached.get().hasContent()) {
            return cached;
        }
        // Content is fetched only on a miss, and anything it throws goes to the caller with
        // nothing kept.
        byte[] bytes = content.call();
        // The type is told from both the bytes and the file name.
        CloudFileInfo fi = info.apply(detector.getType(bytes, filename));
        // Only types the search looks into are parsed and kept. Other records are returned without
        // being cached, so each call fetches them again.
        if (fi.supportedMimeType(extensionMatcher)) {
            runParser(bytes, key, fi.getPath(), cb, fi, fi.getLink(), false);
            // Sub parts take the item's link after parsing and before the record is kept, so the
            // cached copy carries it too.
            for (FileInfoSubPart part : fi.getSubParts()) {
                part.setLink(fi.getLink());
            }
            put(key, fi);
        }
        return Optional.of(fi);
    }
}
