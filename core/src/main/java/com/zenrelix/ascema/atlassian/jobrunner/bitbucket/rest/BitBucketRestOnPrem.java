/*
 * Points the inherited Bitbucket client at a server by overriding the methods that build URLs,
 * while the fetching, paging and JSON reading stay in BitBucketRest. Pages here carry "isLastPage"
 * and "nextPageStart" instead of a "next" link, so getAllValues adds "&start=N" to each URL, and
 * every URL below already has a query for that to follow. isOnPrem() returning true makes the
 * inherited getMore(RepositoryCollection) page repositories by offset.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The REST client for a Bitbucket server (Data Center / on-prem), whose REST API is under the
 * host the credentials name; a repository is in a project, whose key stands in for cloud's
 * workspace.
 */
public class BitBucketRestOnPrem extends BitBucketRest {

    public BitBucketRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    @Override
    public boolean isOnPrem() {
        // Read by the inherited getMore(RepositoryCollection), which then builds the next page
        // from getRepositoriesUrl(nextPageStart) rather than a "next" link.
        return true;
    }

    @Override
    protected String getApiUrl() {
        // The server's own address is the API root, so the cloud API setting is never consulted
        // here.
        return baseUrl;
    }

    @Override
    protected String getRepositoriesUrl(int start) {
        // start is an offset: login and getAllRepositories pass 0, and start=100 asks for the
        // second page of 100.
        return baseUrl + getContext() + "/repos?limit=100&start=" + start;
    }

    @Override
    public String getContext() {
        return "/rest/api/latest";
    }

    @Override
    public String getRepositoryUrl(String workspace, String slug) {
        // Here workspace is the project key; encode turns a space into %20, not "+".
        return baseUrl + "/projects/" + encode(workspace) + "/repos/" + encode(slug);
    }

    @Override
    protected String repoUrl(String workspace, String slug) {
        // The inherited repoUrl(BitbucketRepository) calls this override, so every repository path
        // below starts here.
        return baseUrl + getContext() + "/projects/" + encode(workspace) + "/repos/" + encode(slug);
    }

    @Override
    protected String branchesUrl(BitbucketRepository repo) {
        return repoUrl(repo) + "/branches?limit=100";
    }

    @Override
    protected String commitsUrl(BitbucketRepository repo, String branch) {
        // until names the branch to list; with "" it is left out and the server lists its default
        // branch. For example, "feature/x" is sent as until=feature%2Fx.
        return repoUrl(repo) + "/commits?limit=50" + (branch.isEmpty() ? "" : "&until=" + encode(branch));
    }

    @Override
    protected String commitUrl(BitbucketRepository repo, String hash) {
        return repoUrl(repo) + "/commits/" + hash;
    }

    @Override
    protected String fileHistoryUrl(BitbucketRepository repo, String hash, String path) {
        // limit=1 with until=hash asks for the newest commit up to hash that touched path, and
        // getLastCommitOfFile reads that commit straight from "values". path goes through encode,
        // so its slashes become %2F, unlike encodePath.
        return repoUrl(repo) + "/commits?limit=1&until=" + hash + "&path=" + encode(path);
    }

    /**
     * The paths of the files the commit added, changed, moved or copied.
     */
    @Override
    public List<String> getCommitDiff(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        for (JSONObject o : getAllValues(repoUrl(repo) + "/commits/" + hash + "/changes?limit=500")) {
            JSONObject path = o.optJSONObject("path");
            // A change's "path" object holds the full path in "toString"; for a move or copy it is
            // the new path.
            if (!"DELETE".equals(o.optString("type")) && path != null) {
                ret.add(path.optString("toString"));
            }
        }
        return ret;
    }

    @Override
    public List<String> getFilesAtCommit(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        // The server lists the paths as plain strings, and getAllValues wraps each one as {"path":
        // value}; that is why "path" is read here.
        for (JSONObject o : getAllValues(repoUrl(repo) + "/files?limit=1000&at=" + hash)) {
            ret.add(o.optString("path"));
        }
        return ret;
    }

    @Override
    public String getFileUrl(BitbucketRepository repo, String hash, String path) {
        // The inherited getFileAtCommit fetches this URL and returns an empty array on
        // NotFoundException.
        return repoUrl(repo) + "/raw/" + encodePath(path) + "?at=" + hash;
    }

    @Override
    public String getFileWebLink(BitbucketRepository repo, String hash, String path) {
        return getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug()) + "/browse/" + encodePath(path) + "?at=" + hash;
    }

    @Override
    public List<String> getCommitComments(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        // commentText finds no "content" object on these comments, so it reads "text".
        for (JSONObject o : getAllValues(repoUrl(repo) + "/commits/" + hash + "/comments?limit=100")) {
            ret.add(commentText(o));
        }
        return ret;
    }

    @Override
    public List<JSONObject> getPullRequests(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // state=ALL takes the place of naming each state as cloud does.
        return getAllValues(repoUrl(repo) + "/pull-requests?state=ALL&limit=50");
    }

    /**
     * The text of the comments among the pull request's activities.
     */
    @Override
    public List<String> getPullRequestComments(BitbucketRepository repo, String id)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        for (JSONObject o : getAllValues(repoUrl(repo) + "/pull-requests/" + id + "/activities?limit=100")) {
            JSONObject comment = o.optJSONObject("comment");
            // Only activities with action COMMENTED are kept, and only when they carry a "comment"
            // object.
            if ("COMMENTED".equals(o.optString("action")) && comment != null) {
                ret.add(commentText(comment));
            }
        }
        return ret;
    }

    @Override
    protected String permissionsUrl(BitbucketRepository repo) {
        // getRepoPermissions keeps a user's "emailAddress" when the permission, lowercased,
        // contains "admin"; "REPO_ADMIN" would match, for example.
        return repoUrl(repo) + "/permissions/users?limit=100";
    }

    @Override
    public Optional<CommitCollection> getCommitsForRepo(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Repositories from the server have no "mainbranch", so getDefaultBranch() would be ""
        // anyway; passing "" leaves out until.
        return getCommitsForBranch(repo, "");
    }
}
