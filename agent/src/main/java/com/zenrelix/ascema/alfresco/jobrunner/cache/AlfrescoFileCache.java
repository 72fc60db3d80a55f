package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoRest;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The agent's cache of parsed Alfresco documents, keyed by node id, so a document whose
 * modification time has not changed is not downloaded and parsed again. The agent prunes it with
 * its other caches, by this table name.
 */
public class AlfrescoFileCache extends CacheBase<AlfrescoFileInfo> {

    public AlfrescoFileCache() {
        // This table name is what the agent prunes this cache by.
        super("alfccachecron", false);
    }

    /**
     * Where a node opens in Alfresco Share.
     */
    public static String link(String host, String nodeId) {
        return host + "/share/page/document-details?nodeRef=workspace://SpacesStore/" + nodeId;
    }

    /**
     * The node's path in the repository, e.g. /Company Home/Sites/finance/documentLibrary/a.txt.
     */
    public static String path(JSONObject node) {
        JSONObject p = node.optJSONObject("path");
        // Without a path block the parent is empty, so the result is "/" followed by the name.
        String parent = p == null ? "" : p.optString("name", "");
        return parent + "/" + node.getString("name");
    }

    private static String user(JSONObject node, String field) {
        JSONObject u = node.optJSONObject(field);
        return u == null ? "" : u.optString("id", "");
    }

    /**
     * The record of a document node: from the cache when its modification time is the one cached,
     * else with its content downloaded and parsed (and then cached).
     *
     * @param parse whether the content is searched; when not, only what the node tells is kept
     */
    public AlfrescoFileInfo getFileInfo(AlfrescoRest rest, JSONObject node, boolean parse, IIterationErrorsCallback cb)
            throws IOException {
        String id = node.getString("id");
        String modifiedAt = node.optString("modifiedAt", "");
        // Only a lookup that parses reads the cache. A name-only lookup always builds a new record
        // and never downloads.
        if (parse) {
            Optional<AlfrescoFileInfo> cached = get(id);
            // The modification time must match the cached text exactly. A record of INVALID type
            // is never served.
            if (cached.isPresent() && cached.get().getModifiedAt().equals(modifiedAt)
                    && cached.get().getMimeType() != MimeType.INVALID) {
                return cached.get();
            }
        }
        String name = node.getString("name");
        String path = path(node);
        JSONObject content = node.optJSONObject("content");
        long size = content == null ? 0 : content.optLong("sizeInBytes", 0);
        // Without parsing, the size is the node's sizeInBytes (0 when absent). With parsing it is
        // the length actually downloaded.
        byte[] bytes = parse ? rest.getContent(id) : new byte[0];
        Instant created = AlfrescoRest.time(node.optString("createdAt", modifiedAt));
        AlfrescoFileInfo info = new AlfrescoFileInfo(id, node.optString("parentId", ""), path, name,
                new FileDates(created, AlfrescoRest.time(modifiedAt), null), parse ? bytes.length : size,
                user(node, "modifiedByUser"), user(node, "createdByUser"), detector.getType(bytes, name), modifiedAt);
        // Only parsed records of a valid type are stored, so a name-only record never replaces a
        // parsed one.
        if (parse && info.getMimeType() != MimeType.INVALID) {
            runParser(bytes, id, path, cb, info, link(rest.getHost(), id), false);
            // Every sub-part links to the whole document, not to the part.
            info.getSubParts().forEach(part -> part.setLink(link(rest.getHost(), id)));
            put(id, info);
        }
        return info;
    }
}
