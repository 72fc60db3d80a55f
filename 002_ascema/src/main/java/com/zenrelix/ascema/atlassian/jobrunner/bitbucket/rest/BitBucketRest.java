package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.util.Map;
import java.util.Optional;

/**
 * The REST client for Bitbucket Cloud ({@link BitBucketRestOnPrem} for a Bitbucket server).
 *
 * <p>Not yet done: the later Atlassian connector issue completes it. Until then its login fails
 * with {@link NoAtlassianConnectionException#NOT_YET_DONE}, so the factory hands out no Bitbucket
 * client, and each request throws NoAtlassianConnectionException, which every caller handles as
 * Bitbucket being out of reach.
 */
public class BitBucketRest extends RestBase {

    public BitBucketRest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * @return false, with the reason in {@link #getLastMessage}
     */
    public boolean login() {
        return false;
    }

    public String getLastMessage() {
        return NoAtlassianConnectionException.NOT_YET_DONE;
    }

    public boolean isOnPrem() {
        return false;
    }

    /**
     * The server's url, which on-prem links to files and commits start with.
     */
    public String getServerUrl() {
        return baseUrl;
    }

    /**
     * The path of the server's REST API under {@link #getServerUrl}.
     */
    public String getContext() {
        return "/2.0";
    }

    /**
     * The web address of a cloud repository, which links to its files and commits start with.
     */
    public String getRepositoryUrl(String workspace, String slug) {
        return "https://bitbucket.org/" + workspace + "/" + slug;
    }

    public Optional<RepositoryCollection> getAllRepositories() throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The page after this one; empty after the last.
     */
    public Optional<RepositoryCollection> getMore(RepositoryCollection from)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    public Optional<BitbucketRepository> getRepository(BitbucketRepo repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    public Optional<BranchCollection> getRepoBranches(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The latest commits of the default branch, latest first.
     */
    public Optional<CommitCollection> getCommitsForRepo(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }

    /**
     * The latest commits of each of the branches, latest first.
     */
    public Map<Branch, Optional<CommitCollection>> getCommitsForRepoBranches(BitbucketRepository repo,
            Optional<BranchCollection> branches) throws NoAtlassianConnectionException, FiveHundredException {
        throw new NoAtlassianConnectionException(NoAtlassianConnectionException.NOT_YET_DONE);
    }
}
