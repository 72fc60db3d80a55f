/*
 * Concrete file record built from the base class's file fields, adding a getter that hands the
 * stored path back as a string rewritten into the current platform's path form when the file
 * system accepts it.
 */
package com.zenrelix.ascema.agent.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

/*
    This is just a wrapper for FileInfoBase to give the path as a string
 */
public class FileInfo extends FileInfoBase {

    /**
     * Fixed so serialized records stay readable across compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public FileInfo(
            Path path,
            FileDates fileDates,
            long size,
            String lastModifiedBy,
            String owner,
            MimeType mimeType,
            Set<FilePermission> permissions
    ) {
        super(
                path,
                fileDates,
                size,
                lastModifiedBy,
                owner,
                mimeType,
                permissions
        );
    }

    /**
     * @return the path
     */
    public String getPath() {
        // Paths.get rewrites the stored string in platform form, so on Windows C:/data/a.txt comes
        // back as C:\data\a.txt; a string the current file system rejects is returned unchanged
        // instead of throwing.
        try {
            return Paths.get(path).toString();
        } catch (InvalidPathException ex) {
            return path;
        }
    }

}
