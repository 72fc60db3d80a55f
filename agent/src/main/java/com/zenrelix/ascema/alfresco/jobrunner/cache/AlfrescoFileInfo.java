package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * A document in an Alfresco repository: its path in the repository, and its node id, which
 * confirms it and which the actions use.
 */
public class AlfrescoFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String parentId;
    /**
     * Kept as the repository's raw text, because the cache compares it by string equality rather
     * than as a time.
     */
    private final String modifiedAt;

    /**
     * @param modifiedAt the node's modifiedAt as the repository gives it, which tells whether the
     * cached record is still good
     */
    public AlfrescoFileInfo(String nodeId, String parentId, String path, String filename, FileDates fileDates,
            long size, String lastModifiedBy, String owner, MimeType mimeType, String modifiedAt) {
        super(nodeId, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, Set.of());
        // The node id is also passed to the base class as the record's id.
        this.nodeId = nodeId;
        this.parentId = parentId;
        this.modifiedAt = modifiedAt;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }
}
