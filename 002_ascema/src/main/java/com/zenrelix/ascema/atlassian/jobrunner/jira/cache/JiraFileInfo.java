package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * A Jira item that is searched: an issue's text, a comment or an attached file.
 *
 * <p>Made by the Jira search and monitor, which the later Atlassian connector issue completes.
 */
public class JiraFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 42L;

    private final String topLevelEmailAddress;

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
}
