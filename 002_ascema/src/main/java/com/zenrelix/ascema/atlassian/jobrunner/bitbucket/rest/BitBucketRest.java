package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST client for Bitbucket Cloud ({@link BitBucketRestOnPrem} for a Bitbucket server). Cloud's
 * REST API is not at the host the credentials name but at Bitbucket's API host, which the agent
 * setting BITBUCKET_CLOUD_API_URL can change.
 *
 * <p>The repositories' branches, commits and content are not yet done: the later Atlassian
 * connector issue completes them. Until then each of those requests throws
 * NoAtlassianConnectionException, which every caller handles as Bitbucket being out of reach.
 */
public class BitBucketRest extends RestBase {

    private static final Logger LOG = Logger.getLogger(BitBucketRest.class.getName());

    /**
     * Why the last login failed; empty after a successful one.
     */
    protected String lastMessage = "";

    public BitBucketRest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * Where the REST API's paths ({@link #getContext}) start.
     */
    protected String getApiUrl() {
        String url = SettingsFile.getInstance().getBitbucketCloudApiUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Asks for a repository the credentials may see: a wrong host, flavour or credentials fail,
     * with the reason in {@link #getLastMessage}.
     */
    public boolean login() {
        lastMessage = checkLogin(getRepositoriesUrl(0));
        return lastMessage.isEmpty();
    }

    public String getLastMessage() {
        return lastMessage;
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

    /**
     * A page of the repositories the credentials may see, from the start'th on (on-prem pages).
     */
    protected String getRepositoriesUrl(int start) {
        return getApiUrl() + getContext() + "/repositories?role=member&pagelen=100";
    }

    public Optional<RepositoryCollection> getAllRepositories() throws NoAtlassianConnectionException, FiveHundredException {
        return getRepositories(getRepositoriesUrl(0));
    }

    /**
     * The page after this one; empty after the last.
     */
    public Optional<RepositoryCollection> getMore(RepositoryCollection from)
            throws NoAtlassianConnectionException, FiveHundredException {
        if (from.isLastPage()) {
            return Optional.empty();
        }
        return getRepositories(isOnPrem() ? getRepositoriesUrl(from.getNextPageStart()) : from.getNext());
    }

    private Optional<RepositoryCollection> getRepositories(String url)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new RepositoryCollection(new JSONObject(json)));
            }
        } catch (NotFoundException | JSONException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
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
