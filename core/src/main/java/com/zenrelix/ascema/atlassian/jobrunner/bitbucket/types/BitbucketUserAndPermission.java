package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Set;

/**
 * Who last changed and who owns an item of a repository, and who may see it.
 */
public class BitbucketUserAndPermission {

    private final String lastModifiedBy;
    private final String owner;
    private final Set<FilePermission> permission;

    /**
     * The set is stored as given, not copied. getPermission returns that same set, so any change
     * to it shows through.
     */
    public BitbucketUserAndPermission(String lastModifiedBy, String owner, Set<FilePermission> permission) {
        this.lastModifiedBy = lastModifiedBy;
        this.owner = owner;
        this.permission = permission;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public String getOwner() {
        return owner;
    }

    public Set<FilePermission> getPermission() {
        return permission;
    }
}
