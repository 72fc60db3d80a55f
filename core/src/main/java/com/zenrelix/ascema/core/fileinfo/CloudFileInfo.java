package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * An item of a cloud platform as searched (Google Workspace or Microsoft 365): a drive file, a
 * mail message or attachment, a calendar event, a channel message. Its confirm path is the API
 * path the item is fetched again by; its link the item's web address.
 */
public class CloudFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 1L;

    private final String link;

    /**
     * confirmPath is the API path the item is fetched again by. path is what results are reported
     * under.
     */
    public CloudFileInfo(String confirmPath, String path, String filename, String link, FileDates fileDates, long size,
            String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions) {
        super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, permissions);
        // A null link becomes empty, so getLink never returns null.
        this.link = link == null ? "" : link;
    }

    public String getLink() {
        return link;
    }
}
