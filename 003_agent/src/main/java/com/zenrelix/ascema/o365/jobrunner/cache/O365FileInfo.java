package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * A Microsoft 365 item as searched: a drive file, a mail message or attachment, a channel
 * message. Its confirm path is the Graph path the item is fetched again by; its link the item's
 * web address.
 */
public class O365FileInfo extends FileInfoBase {

    private static final long serialVersionUID = 1L;

    private final String link;

    public O365FileInfo(String confirmPath, String path, String filename, String link, FileDates fileDates, long size,
            String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions) {
        super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, permissions);
        this.link = link == null ? "" : link;
    }

    public String getLink() {
        return link;
    }
}
