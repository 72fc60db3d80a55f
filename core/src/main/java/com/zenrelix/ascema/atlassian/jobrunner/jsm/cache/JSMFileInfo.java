package com.zenrelix.ascema.atlassian.jobrunner.jsm.cache;

import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Optional;
import java.util.Set;

/**
 * A Jira Service Management item that is searched: a request's text, a comment, or an attached
 * file. Its confirm path is the serialised {@link JSMConfirmInfo}, which the confirmer reads back
 * to fetch the item again.
 */
public class JSMFileInfo extends FileInfoBase {

    /**
     * Changing this value makes instances serialised under the old value fail to deserialise.
     */
    private static final long serialVersionUID = 42L;

    private final String topLevelEmailAddress;
    private final boolean isAttachment;
    /**
     * Not part of the constructor and not final. It stays null, and getDownloadLink stays empty,
     * until setDownloadLink is called.
     */
    private String downloadLink = null;

    /**
     * @param topLevelEmailAddress whom the item is reported under, e.g. the reporter's e-mail
     * @param isAttachment an attached file, fetched through its download link, rather than text
     */
    public JSMFileInfo(String owner, String lastModifiedBy, JSMConfirmInfo confirmInfo, String path,
            FileDates fileDates, long size, String filename, MimeType mimeType, Set<FilePermission> permissions,
            String topLevelEmailAddress, boolean isAttachment) {
        // confirmInfo must not be null, since its serialised string is read before any field is
        // stored.
        super(confirmInfo.toSerialisedString(), path, filename, fileDates, size, lastModifiedBy, owner, mimeType,
                permissions);
        this.topLevelEmailAddress = topLevelEmailAddress;
        this.isAttachment = isAttachment;
    }

    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

    public boolean isIsAttachment() {
        return isAttachment;
    }

    /**
     * The url an attachment's content is downloaded from; empty for text items.
     */
    public Optional<String> getDownloadLink() {
        return Optional.ofNullable(downloadLink);
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
}
