package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.util.HashSet;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's cache of parsed Confluence content, so an unchanged version is not fetched and
 * parsed again. The agent prunes it with its other caches, by this table name.
 */
public class ConfluenceCache extends CacheBase<ConfluenceFileInfo> {

    private static final Logger LOG = Logger.getLogger(ConfluenceCache.class.getName());

    public ConfluenceCache() {
        // Other caches are pruned by this table name.
        super("atlccachecron", false);
    }

    /**
     * The attachment parsed, from the cache when this version of it was parsed before.
     *
     * @param parent where the attachment sits: its id, its path, its page's id
     */
    public Optional<ConfluenceFileInfo> getFileInfo(ConfluenceContent attach, ParentInfo parent,
            ExtensionMatcher extensionMatcher, ConfluenceRestBase rest, IIterationErrorsCallback cb)
            throws NoAtlassianConnectionException, FiveHundredException {
        // A key such as "12345/3" holds one version of one attachment, so a new version is never
        // served from an older entry.
        String key = attach.getId() + "/" + attach.getVersion();
        Optional<ConfluenceFileInfo> cached = get(key);
        // a type that is not parsed is not fetched again either
        if (cached.isPresent() && (!cached.get().supportedMimeType(extensionMatcher) || cached.get().hasContent())) {
            return cached;
        }
        String name = attach.getTitle();
        String url = rest.getLink(attach.getJson(), "download");
        byte[] content = new byte[0];
        MimeType type = MimeType.INVALID;
        try {
            content = rest.downloadFileContent(url);
            // A missing file leaves the content empty and the type INVALID. The info is still
            // built, with size 0.
            type = detector.getType(content, name);
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        User by = attach.getLastModifiedBy(rest);
        String who = by.getEmail().isEmpty() ? by.getDisplayName() : by.getEmail();
        ConfluenceFileInfo ret = new ConfluenceFileInfo(
                new ConfluenceConfirmInfo(attach.getId(), attach.getVersion(), "attachment", parent),
                parent.parentId(), parent.path(), name, new FileDates(attach.getCreated(), attach.getModified(), null),
                content.length, who, by.getDisplayName(), type, new HashSet<>(), who);
        ret.setDownloadLink(url);
        String link = rest.getLink(attach.getJson(), "webui");
        if (ret.supportedMimeType(extensionMatcher)) {
            // Only an unsupported type is stored here directly; a supported one goes to runParser
            // with the same key.
            runParser(content, key, name, cb, ret, link, true);
        } else {
            put(key, ret);
        }
        // Links are set after parsing so the parts runParser added carry the web link.
        ret.getSubParts().forEach(p -> p.setLink(link));
        return Optional.of(ret);
    }
}
