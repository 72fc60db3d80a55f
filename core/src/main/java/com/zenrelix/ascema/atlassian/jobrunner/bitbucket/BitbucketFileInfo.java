/*
 * Carries file information for Bitbucket content: on top of the base fields, it records the last
 * modifier, uses the repository admin emails as the top-level email address, and flags whether the
 * entry is a real file. The static factory wraps a piece of text, such as commit data, as a
 * non-file TEXT entry with one sub-part that holds the text and links to its UI page. When no
 * dates are given, it stamps the current time; it returns null when there is no text to search.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BitbucketFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 42L;
    private final String lastModifiedBy;
    private final String topLevelEmailAddress;
    private final boolean isFile;
    
    public BitbucketFileInfo(String confirmPath, String path, String filename,
            FileDates fileDates, long size, String lastModifiedBy, String owner,
            MimeType mimeType, Set<FilePermission> permissions, String repoAdminEmail, 
            boolean isFile) {
        super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType,
                permissions);
        // lastModifiedBy is also passed to the base constructor; this copy backs
        // getLastModifiedBy.
        this.lastModifiedBy = lastModifiedBy;
        this.topLevelEmailAddress = repoAdminEmail;
        this.isFile = isFile;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

    public boolean isIsFile() {
        return isFile;
    }



    /**
     * Returns null when textToSearch is null or empty, so callers must handle a missing result.
     */
    public static BitbucketFileInfo createBitbucketFileInfo( String fileName, String infoAboutText, 
            String textToSearch, CommitProcessor.BitbucketLinks links, BitbucketUserAndPermission bbUserAndPermsn,
            String repoAdminEmails, FileDates fileDates, String version) {

        BitbucketFileInfo info = null;
        if (!StringUtils.isEmpty(textToSearch)) {
            
            // When no dates are given, the first two date slots are set to the same current
            // instant and the third is left null.
            if (fileDates ==null) {
                Instant dateTime = Instant.now();
                fileDates = new FileDates(dateTime, dateTime, null);
            }
            
            // The API URL becomes the confirm path and the object path becomes the path. The size
            // is the text's length in characters, so 120 characters of text gives a size of 120.
            info = new BitbucketFileInfo(
                    links.apiUrl(), 
                    links.objectPath(), fileName,
                    fileDates,
                    textToSearch.length(), 
                    bbUserAndPermsn.getLastModifiedBy(),
                    bbUserAndPermsn.getOwner(), 
                    MimeType.TEXT, 
                    bbUserAndPermsn.getPermission(),
                    repoAdminEmails,
                    //not a file
                    false
            );
            // The text is attached as a single sub-part described by infoAboutText, and its link
            // points to the UI URL rather than the API URL.
            FileInfoSubPart fi = info.addSubPart(infoAboutText, textToSearch);
            fi.setLink(links.uiUrl());
        }
        return info;
    }

}
