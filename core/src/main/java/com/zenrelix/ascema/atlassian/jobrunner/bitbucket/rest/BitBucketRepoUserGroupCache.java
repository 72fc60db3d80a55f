package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The repositories of the Bitbucket site and who may see them.
 *
 * <p>The repositories and their permissions are asked for each time.
 */
public class BitBucketRepoUserGroupCache {

    private static final Logger LOG = Logger.getLogger(BitBucketRepoUserGroupCache.class.getName());

    /**
     * Only static members; never instantiated.
     */
    private BitBucketRepoUserGroupCache() {
    }

    /**
     * Forgets what was fetched, e.g. when the Bitbucket host changes. Nothing is kept.
     */
    public static void clearCaches() {
    }

    /**
     * Every repository the credentials may see, named for the client's host; those found before
     * a server error when one cuts the listing short.
     */
    public static Set<BitbucketRepo> getAllRepositories(BitBucketRest rest) throws NoAtlassianConnectionException {
        Set<BitbucketRepo> ret = new HashSet<>();
        try {
            Optional<RepositoryCollection> page = rest.getAllRepositories();
            while (page.isPresent()) {
                for (BitbucketRepository r : page.get().getRepositories()) {
                    ret.add(new BitbucketRepo(r.getWorkspaceName(), r.getSlug(), r.getSlug(), rest.getHost()));
                }
                // Follows pages until getMore gives none.
                page = rest.getMore(page.get());
            }
        } catch (FiveHundredException ex) {
            // A server error ends the listing, and the repositories gathered so far are returned.
            // A lost connection still propagates.
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return ret;
    }

    /**
     * The repository's administrators; none when they can't be asked for.
     */
    public static RepoPermissions getPermissionsForRepo(BitbucketRepository repo, BitBucketRest rest) {
        try {
            return rest.getRepoPermissions(repo);
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            // Any REST failure gives an empty administrator set, so callers never get an error
            // from here.
            LOG.log(Level.WARNING, ex.getMessage());
            return new RepoPermissions(Set.of());
        }
    }
}
