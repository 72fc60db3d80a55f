package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Who can read a file on this device, as the permissions reported with its results.
 *
 * <p>Where the file system keeps access lists (Windows) each user or group allowed to read the
 * file's data is one permission. Where it keeps POSIX modes the owner is one, the group another
 * when the group may read, and "Everyone" when all may read. Each permission is named by the
 * account's name, which serves as its id too.
 */
public final class FilePermissionHelper {

    private static final Logger LOG = Logger.getLogger(FilePermissionHelper.class.getName());

    static final String EVERYONE = "Everyone";

    private FilePermissionHelper() {
    }

    /**
     * @param owner the file's owner, already read; empty when unknown
     */
    public static Set<FilePermission> getPermissionsFromPath(Path path, String owner) {
        Set<FilePermission> ret = new LinkedHashSet<>();
        if (!owner.isEmpty()) {
            ret.add(user(owner));
        }
        try {
            // The access-list view is tried first. When it is present, the POSIX modes are not
            // read.
            AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
            if (acl != null) {
                for (AclEntry entry : acl.getAcl()) {
                    // DENY entries are ignored, so a principal that is both allowed and denied
                    // still appears.
                    if (entry.type() == AclEntryType.ALLOW && entry.permissions().contains(AclEntryPermission.READ_DATA)) {
                        ret.add(user(entry.principal().getName()));
                    }
                }
                return ret;
            }
            PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            if (posix != null) {
                PosixFileAttributes attrs = posix.readAttributes();
                // The owner's own read bit is not checked. A known owner is always listed.
                if (attrs.permissions().contains(PosixFilePermission.GROUP_READ)) {
                    ret.add(user(attrs.group().getName()));
                }
                if (attrs.permissions().contains(PosixFilePermission.OTHERS_READ)) {
                    ret.add(user(EVERYONE));
                }
            }
        } catch (IOException | SecurityException ex) {
            LOG.log(Level.INFO, "Cannot read permissions of {0}: {1}", new Object[]{path, ex.getMessage()});
        }
        return ret;
    }

    private static FilePermission user(String name) {
        return FilePermission.newUser("", name, name);
    }
}
