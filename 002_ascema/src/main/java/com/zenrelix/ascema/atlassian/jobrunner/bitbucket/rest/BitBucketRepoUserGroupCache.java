package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.util.Set;

/**
 * The repositories of the Bitbucket site and who may see them.
 *
 * <p>Not yet done: the later Atlassian connector issue completes it (and the caching of what it
 * fetches). Until then listing the repositories throws NoAtlassianConnectionException, as when
 * Bitbucket is out of reach, and a repository's permissions name no one.
 */
public class BitBucketRepoUserGroupCache {

    private BitBucketRepoUserGroupCache() {
    }

    /**
     * Forgets what was fetched, e.g. when the Bitbucket host changes. Nothing is kept yet.
     */
    public static void clearCaches() {
    }

    public static Set<BitbucketRepo> getAllRepositories(BitBucketRest rest) throws NoAtlassianConnectionException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    public static RepoPermissions getPermissionsForRepo(BitbucketRepository repo, BitBucketRest rest) {
        return new RepoPermissions(Set.of());
    }
}
