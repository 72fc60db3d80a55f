package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST client for Bitbucket Cloud ({@link BitBucketRestOnPrem} for a Bitbucket server). Cloud's
 * REST API is not at the host the credentials name but at Bitbucket's API host, which the agent
 * setting BITBUCKET_CLOUD_API_URL can change.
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
        // A trailing '/' is dropped, so appending "/2.0" gives no doubled slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Asks for a repository the credentials may see: a wrong host, flavour or credentials fail,
     * with the reason in {@link #getLastMessage}.
     */
    public boolean login() {
        // checkLogin's message is "" on success, which login turns into true.
        lastMessage = checkLogin(getRepositoriesUrl(0));
        return lastMessage.isEmpty();
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public boolean isOnPrem() {
        // Cloud: dates are ISO 8601 and each page links its next page.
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
        // The web host is fixed, whatever API url the setting gives.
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
        // After the last page, no request is made.
        if (from.isLastPage()) {
            return Optional.empty();
        }
        // Cloud follows the page's "next" link as given; on-prem rebuilds the url from the next
        // start.
        return getRepositories(isOnPrem() ? getRepositoriesUrl(from.getNextPageStart()) : from.getNext());
    }

    private Optional<RepositoryCollection> getRepositories(String url)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            // An empty body, a 404 or invalid JSON all give an empty Optional (the last two are
            // logged). Connection and server errors propagate.
            if (!json.isEmpty()) {
                return Optional.of(new RepositoryCollection(new JSONObject(json)));
            }
        } catch (NotFoundException | JSONException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Where a repository's paths start in the REST API.
     */
    protected String repoUrl(BitbucketRepository repo) {
        return repoUrl(repo.getWorkspaceName(), repo.getSlug());
    }

    protected String repoUrl(String workspace, String slug) {
        // Workspace and slug are each encoded as one path segment.
        return getApiUrl() + getContext() + "/repositories/" + encode(workspace) + "/" + encode(slug);
    }

    public Optional<BitbucketRepository> getRepository(BitbucketRepo repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The BitbucketRepo's project is used as the workspace.
        return getJson(repoUrl(repo.getProject(), repo.getSlug())).map(BitbucketRepository::new);
    }

    public Optional<BranchCollection> getRepoBranches(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // All pages are merged under one "values" array, so the collection is always present,
        // empty when there are no branches.
        JSONObject all = new JSONObject();
        all.put("values", new JSONArray(getAllValues(branchesUrl(repo))));
        return Optional.of(new BranchCollection(all));
    }

    protected String branchesUrl(BitbucketRepository repo) {
        return repoUrl(repo) + "/refs/branches?pagelen=100";
    }

    /**
     * The latest commits of the default branch, latest first.
     */
    public Optional<CommitCollection> getCommitsForRepo(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        return getCommits(commitsUrl(repo, repo.getDefaultBranch()));
    }

    /**
     * The latest commits of the branch, latest first.
     */
    public Optional<CommitCollection> getCommitsForBranch(BitbucketRepository repo, String branch)
            throws NoAtlassianConnectionException, FiveHundredException {
        return getCommits(commitsUrl(repo, branch));
    }

    /**
     * The latest commits of each of the branches, latest first.
     */
    public Map<Branch, Optional<CommitCollection>> getCommitsForRepoBranches(BitbucketRepository repo,
            Optional<BranchCollection> branches) throws NoAtlassianConnectionException, FiveHundredException {
        Map<Branch, Optional<CommitCollection>> ret = new LinkedHashMap<>();
        for (Branch b : branches.map(BranchCollection::getBranches).orElse(List.of())) {
            ret.put(b, getCommitsForBranch(repo, b.getName()));
        }
        return ret;
    }

    /**
     * The next, older, page of commits; empty after the last.
     */
    public Optional<CommitCollection> getMore(CommitCollection from)
            throws NoAtlassianConnectionException, FiveHundredException {
        // An empty "next" ends the paging.
        return from.getNext().isEmpty() ? Optional.empty() : getCommits(from.getNext());
    }

    /**
     * @param branch "" for the default branch
     */
    protected String commitsUrl(BitbucketRepository repo, String branch) {
        // The branch is encoded as one segment, so "feature/x" becomes "feature%2Fx". With "" the
        // branch segment is left out.
        return repoUrl(repo) + "/commits" + (branch.isEmpty() ? "" : "/" + encode(branch)) + "?pagelen=50";
    }

    private Optional<CommitCollection> getCommits(String url) throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(url).map(o -> new CommitCollection(o, url));
    }

    /**
     * The commit with its message, date and author; empty when it is not there.
     */
    public Optional<Commit> getCommit(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(commitUrl(repo, hash)).map(Commit::new);
    }

    protected String commitUrl(BitbucketRepository repo, String hash) {
        return repoUrl(repo) + "/commit/" + hash;
    }

    /**
     * The hash of the latest commit, up to the one named, that changed the file; empty when
     * none is known.
     */
    public Optional<String> getLastCommitOfFile(BitbucketRepository repo, String hash, String path)
            throws NoAtlassianConnectionException, FiveHundredException {
        // With no page or no "values", the result is empty.
        JSONArray values = getJson(fileHistoryUrl(repo, hash, path)).map(o -> o.optJSONArray("values")).orElse(null);
        if (values == null || values.isEmpty()) {
            return Optional.empty();
        }
        // cloud lists the file at each commit, on-prem the commits
        JSONObject first = values.getJSONObject(0);
        JSONObject commit = first.optJSONObject("commit");
        // pagelen=1, so only the latest entry is read. An entry without a "commit" object is read
        // as the commit itself.
        return Optional.of(new Commit(commit == null ? first : commit).getHash());
    }

    protected String fileHistoryUrl(BitbucketRepository repo, String hash, String path) {
        return repoUrl(repo) + "/filehistory/" + hash + "/" + encodePath(path) + "?pagelen=1";
    }

    /**
     * The paths of the files the commit added or changed (its diff's new side), without those
     * it removed.
     */
    public List<String> getCommitDiff(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        for (JSONObject o : getAllValues(repoUrl(repo) + "/diffstat/" + hash + "?pagelen=100")) {
            JSONObject file = o.optJSONObject("new");
            // Entries with no new side are skipped as well as removed ones. For a moved file, the
            // new path is kept.
            if (!"removed".equals(o.optString("status")) && file != null) {
                ret.add(file.optString("path"));
            }
        }
        return ret;
    }

    /**
     * The paths of every file of the repository at the commit.
     */
    public List<String> getFilesAtCommit(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        // Breadth-first walk from the root directory "".
        List<String> dirs = new ArrayList<>(List.of(""));
        while (!dirs.isEmpty()) {
            // Taken from the front, so directories are listed in the order found. Each one costs
            // at least one more request.
            String dir = dirs.remove(0);
            for (JSONObject o : getAllValues(repoUrl(repo) + "/src/" + hash + "/" + encodePath(dir) + "?pagelen=100")) {
                if ("commit_directory".equals(o.optString("type"))) {
                    // The trailing '/' makes the next listing url end in the directory, e.g. "src"
                    // gives ".../src/<hash>/src/".
                    dirs.add(o.optString("path") + "/");
                } else if ("commit_file".equals(o.optString("type"))) {
                    ret.add(o.optString("path"));
                }
            }
        }
        return ret;
    }

    /**
     * The file's content at the commit; empty when it is not there.
     */
    public byte[] getFileAtCommit(BitbucketRepository repo, String hash, String path)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            // Only a 404 becomes an empty array, after logging; other failures propagate.
            return executeStreamGetWithBasicAuth(getFileUrl(repo, hash, path));
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            return new byte[0];
        }
    }

    /**
     * What a url of the REST API (e.g. a result's confirm path) answers.
     */
    public byte[] download(String url) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return executeStreamGetWithBasicAuth(url);
    }

    /**
     * The file's content at the commit in the REST API, which a confirm fetches it from.
     */
    public String getFileUrl(BitbucketRepository repo, String hash, String path) {
        return repoUrl(repo) + "/src/" + hash + "/" + encodePath(path);
    }

    /**
     * The file's web page at the commit.
     */
    public String getFileWebLink(BitbucketRepository repo, String hash, String path) {
        return getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug()) + "/src/" + hash + "/" + encodePath(path);
    }

    /**
     * The text of the commit's comments.
     */
    public List<String> getCommitComments(BitbucketRepository repo, String hash)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        for (JSONObject o : getAllValues(repoUrl(repo) + "/commit/" + hash + "/comments?pagelen=100")) {
            ret.add(commentText(o));
        }
        return ret;
    }

    protected String commentText(JSONObject comment) {
        JSONObject content = comment.optJSONObject("content");
        // A comment with a "content" object gives its "raw" text; otherwise its "text" field is
        // used.
        return content == null ? comment.optString("text") : content.optString("raw");
    }

    /**
     * The repository's pull requests in every state: "id", "title", "description", "author",
     * dates and links as the server gives them.
     */
    public List<JSONObject> getPullRequests(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // States are listed, so merged, declined and superseded pull requests are included, not
        // only open ones.
        return getAllValues(repoUrl(repo) + "/pullrequests?state=OPEN&state=MERGED&state=DECLINED&state=SUPERSEDED&pagelen=50");
    }

    /**
     * The text of the pull request's comments.
     */
    public List<String> getPullRequestComments(BitbucketRepository repo, String id)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        for (JSONObject o : getAllValues(repoUrl(repo) + "/pullrequests/" + id + "/comments?pagelen=100")) {
            ret.add(commentText(o));
        }
        return ret;
    }

    /**
     * The web page of the pull request.
     */
    public String getPullRequestLink(BitbucketRepository repo, JSONObject pr) {
        return getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug()) + "/pull-requests/" + pr.optString("id");
    }

    /**
     * The repository's administrators, by the e-mail addresses the server gives (cloud gives
     * none).
     */
    public RepoPermissions getRepoPermissions(BitbucketRepository repo)
            throws NoAtlassianConnectionException, FiveHundredException {
        Set<String> admins = new TreeSet<>();
        for (JSONObject o : getAllValues(permissionsUrl(repo))) {
            JSONObject user = o.optJSONObject("user");
            String email = user == null ? "" : user.optString("emailAddress");
            // Any permission containing "admin", in any case, counts. Users without an e-mail
            // address are left out. The TreeSet sorts and drops duplicates.
            if (o.optString("permission").toLowerCase().contains("admin") && !email.isEmpty()) {
                admins.add(email);
            }
        }
        return new RepoPermissions(admins);
    }

    protected String permissionsUrl(BitbucketRepository repo) {
        return getApiUrl() + getContext() + "/workspaces/" + encode(repo.getWorkspaceName()) + "/permissions/repositories/"
                + encode(repo.getSlug()) + "?pagelen=100";
    }

    /**
     * The "values" of every page from the url on: cloud links the next page, on-prem says where
     * it starts.
     */
    protected List<JSONObject> getAllValues(String url) throws NoAtlassianConnectionException, FiveHundredException {
        List<JSONObject> ret = new ArrayList<>();
        Optional<JSONObject> page = getJson(url);
        while (page.isPresent()) {
            JSONArray arr = page.get().optJSONArray("values");
            // A page without "values" adds nothing but is still paged past.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                Object o = arr.get(i);
                // Non-object values are wrapped as {"path": value}.
                ret.add(o instanceof JSONObject j ? j : new JSONObject().put("path", o.toString()));
            }
            String next = page.get().optString("next");
            // When a page has "isLastPage", it wins over "next". A value that isn't a boolean
            // counts as the last page. The start is appended with '&', so the url must already
            // have a query: "...?pagelen=100" with nextPageStart 25 gives
            // "...?pagelen=100&start=25".
            if (page.get().has("isLastPage")) {
                next = page.get().optBoolean("isLastPage", true) ? ""
                        : url + "&start=" + page.get().optInt("nextPageStart");
            }
            page = next.isEmpty() ? Optional.empty() : getJson(next);
        }
        return ret;
    }

    private Optional<JSONObject> getJson(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new JSONObject(json));
            }
        } catch (NotFoundException | JSONException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    protected static String encode(String s) {
        // URLEncoder turns spaces into '+' and a literal '+' into "%2B", so this replace only
        // affects spaces: "my repo" gives "my%20repo".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A file path with each of its names encoded and its slashes kept.
     */
    protected static String encodePath(String path) {
        List<String> parts = new ArrayList<>();
        // Limit -1 keeps empty parts, so "dir/" keeps its trailing slash and "" stays "". "a b/c"
        // gives "a%20b/c".
        for (String part : path.split("/", -1)) {
            parts.add(encode(part));
        }
        return String.join("/", parts);
    }
}
