package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.List;
import java.util.Set;

/**
 * What a search knows of one file or cloud item: where it is, its dates, who owns it and who may
 * read it, and its parsed parts.
 */
public interface IFileInfo {

    /**
     * The path results are reported under: a file's path, or a cloud item's path on its platform.
     */
    String getPath();

    /**
     * The file's name, as checked by file name patterns.
     */
    String getFilename();

    /**
     * How the item is found again to confirm its matches; empty when the path does.
     */
    String getConfirmPath();

    /**
     * The item's dates as the search found them.
     */
    FileDates getFileDates();

    long getSize();

    String getLastModifiedBy();

    String getOwner();

    /**
     * MimeType.INVALID means the type could not be told, and such an item is not parsed.
     */
    MimeType getMimeType();

    Set<FilePermission> getPermissions();

    /**
     * The permissions as results show them, one per entry, comma separated.
     */
    String getPermissionsAsString();

    /**
     * Who is alerted about the item beside its owner, e.g. a repository's admins; may be empty.
     */
    String getTopLevelEmailAddress();

    /**
     * FileInfoBase returns its live list, in the order the parts were added. The file's own text
     * has the empty name.
     */
    List<FileInfoSubPart> getSubParts();

    /**
     * Whether the item's content has been parsed into parts.
     */
    boolean hasContent();

    /**
     * Whether the item's content is parsed: its type could be told and its extension is one the
     * search looks into.
     */
    boolean supportedMimeType(ExtensionMatcher extensionMatcher);
}
