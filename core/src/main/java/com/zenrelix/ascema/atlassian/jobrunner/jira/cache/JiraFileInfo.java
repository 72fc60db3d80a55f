package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Optional;
import java.util.Set;

/**
 * A Jira item that is searched: an issue's text, a comment, its history or an attached file.
 */
public class JiraFileInfo extends FileInfoBase {

    /**
     * Instances serialized under another value fail to deserialize.
     */
    private static final long serialVersionUID = 42L;

    /**
     * Whose item this is, by e-mail or user name; for an attachment, its author.
     */
    private final String topLevelEmailAddress;
    /**
     * Null for text items; whether it is set decides whether the search downloads the file or
     * sends the text.
     */
    private String downloadLink = null;

    public JiraFileInfo(String confirmPath, String path, String filename, FileDates fileDates, long size,
            String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions,
            String topLevelEmailAddress) {
        super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, permissions);
        this.topLevelEmailAddress = topLevelEmailAddress;
    }

    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

    /**
     * The url an attachment's content is downloaded from; empty for text items.
     */
    public Optional<String> getDownloadLink() {
        return Optional.ofNullable(downloadLink);
    }

    /**
     * Null clears it, making the item a text item again.
     */
    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
}
