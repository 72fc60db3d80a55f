package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Optional;
import java.util.Set;

/**
 * A piece of Confluence content that is searched (a page, blog post, comment or attachment), with
 * what a confirm needs to fetch it again.
 *
 * <p>Made by the Confluence search and monitor.
 */
public class ConfluenceFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 42L;

    private final ConfluenceConfirmInfo confirmInfo;
    private final String parentId;
    private final String topLevelEmailAddress;
    /**
     * This is the only field that is not final and not set by the constructor. It stays null until
     * setDownloadLink is called, and getDownloadLink reports that as empty.
     */
    private String downloadLink;

    public ConfluenceFileInfo(ConfluenceConfirmInfo confirmInfo, String parentId, String path, String filename,
            FileDates fileDates, long size, String lastModifiedBy, String owner, MimeType mimeType,
            Set<FilePermission> permissions, String topLevelEmailAddress) {
        // The base class's id is the confirm info encoded as a string. A null confirmInfo throws
        // here, because it is used before any field is set.
        super(confirmInfo.encodeToString(), path, filename, fileDates, size, lastModifiedBy, owner, mimeType,
                permissions);
        this.confirmInfo = confirmInfo;
        this.parentId = parentId;
        this.topLevelEmailAddress = topLevelEmailAddress;
    }

    public ConfluenceConfirmInfo getConfirmInfo() {
        return confirmInfo;
    }

    public String getParentId() {
        return parentId;
    }

    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

    /**
     * The url an attachment's content is downloaded from; empty for text content.
     */
    public Optional<String> getDownloadLink() {
        return Optional.ofNullable(downloadLink);
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
}
