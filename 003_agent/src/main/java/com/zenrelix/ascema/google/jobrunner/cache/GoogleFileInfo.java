package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * A Google Workspace item as searched: a Drive file (a native document as exported), a Gmail
 * message or attachment, a calendar event. Its confirm path is the API path the item is fetched
 * again by; its link the item's web address.
 */
public class GoogleFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 1L;

    private final String link;

    public GoogleFileInfo(String confirmPath, String path, String filename, String link, FileDates fileDates, long size,
            String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions) {
        super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, permissions);
        this.link = link == null ? "" : link;
    }

    public String getLink() {
        return link;
    }
}
