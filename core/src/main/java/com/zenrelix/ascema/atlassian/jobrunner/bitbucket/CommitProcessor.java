package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Searches one repository as the search configuration says: the files of each branch's latest
 * commit (history CURRENT), each under the commit that changed it last, or every commit of the branches' history with the files it changed
 * as they were at that commit (ALL); then the pull requests when asked, with their comments.
 */
public class CommitProcessor extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(CommitProcessor.class.getName());

    /**
     * Every Bitbucket result and error report is filed under this area, which the search runner
     * shares.
     */
    public static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_BITBUCKET);

    /**
     * The links of an item found in a repository.
     *
     * @param apiUrl the item's address in the REST API, which a confirm fetches it from
     * @param objectPath the item's path as results show it
     * @param uiUrl the item's page in Bitbucket's web pages
     */
    public record BitbucketLinks(String apiUrl, String objectPath, String uiUrl) {
    }

    private final BitbucketCommonInfo commonInfo;
    private final IBitbucketCallback callback;
    private final AtlassianSearchConfiguration config;
    /**
     * The commits and the files at a commit already searched, as branches share them.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * The commits already asked for, by hash.
     */
    private final Map<String, CommitInfo> commits = new HashMap<>();

    public CommitProcessor(BitbucketCommonInfo commonInfo, int sleepBetweenFilesMs, IBitbucketCallback callback,
            SearchFilterCommon searchCommon) {
        super(sleepBetweenFilesMs, searchCommon, commonInfo.getSearchFolderState());
        this.commonInfo = commonInfo;
        this.callback = callback;
        this.config = commonInfo.getSearchConfig();
    }

    @Override
    public String getLoggingName() {
        return commonInfo.getRepo().getFullName();
    }

    @Override
    public void run() {
        // a repository finished in an earlier run of a resumed search is not searched again
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping repository {0}", getLoggingName());
            return;
        }
        Thread.currentThread().setName("Search Bitbucket repository " + getLoggingName());
        LOG.log(Level.INFO, "Start search of {0}", getLoggingName());
        BitbucketRepository repo = commonInfo.getRepo();
        BitBucketRest rest = commonInfo.getRest();
        try {
            boolean history = BitbucketHistoryType.ALL.equals(config.getHistoryType());
            for (String branch : commonInfo.getRepoApiHelper().getBranches(repo)) {
                Optional<Commit> head = commonInfo.getRepoApiHelper().getHead(repo, branch);
                // This uses continue rather than break, so once stopped, each remaining branch is
                // still fetched and then passed over.
                if (head.isEmpty() || stop) {
                    continue;
                }
                if (!history) {
                    for (String path : rest.getFilesAtCommit(repo, head.get().getHash())) {
                        if (stop) {
                            break;
                        }
                        // In CURRENT mode every file is reported as the current version.
                        processFile(lastCommitOf(head.get(), path), path, true);
                    }
                    continue;
                }
                for (Commit c : commonInfo.getRepoApiHelper().getHistory(repo, branch)) {
                    if (stop) {
                        break;
                    }
                    // A commit reached from several branches is processed once, under the first
                    // branch that lists it. That branch's head decides whether the commit counts
                    // as current.
                    if (seen.add(c.getHash())) {
                        // A commit counts as current only when it is the head of the branch being
                        // walked.
                        processCommit(CommitProcessorHelpers.commitInfo(c, rest), c.getHash().equals(head.get().getHash()));
                    }
                }
            }
            if (config.isSearchPullRequests() && !stop) {
                for (JSONObject pr : rest.getPullRequests(repo)) {
                    processPullRequest(pr);
                }
            }
            // only a full pass counts as finished, so a stopped search takes the repository up again
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
            LOG.log(Level.INFO, "Finished search of {0}", getLoggingName());
        } catch (NoAtlassianConnectionException e) {
            // A lost connection marks the repository unfinished, while a server error leaves its
            // state as it was.
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(e.getMessage());
        } catch (FiveHundredException ex) {
            callback.onServerFiveHundred(getLoggingName(), "fetching repository " + ex.getMessage(), AREA);
        }
    }

    /**
     * The commit's text (with its comments when asked) and the files it changed, as they were at
     * that commit.
     */
    private void processCommit(CommitInfo commit, boolean current) throws NoAtlassianConnectionException, FiveHundredException {
        // A commit without a date is filtered as if it were made now, and its time serves as both
        // dates.
        Instant when = commit.date() == null ? Instant.now() : commit.date();
        if (!datesOK(when, when)) {
            return;
        }
        if (config.isSearchBitbucketComments()) {
            // The commit may be replaced by one that carries its comments; the rest of this method
            // uses that one.
            commit = CommitProcessorHelpers.updateIfCommitHasComments(commonInfo, commit);
        }
        BitbucketFileInfo text = CommitProcessorHelpers.commitTextInfo(commonInfo, commit);
        // A null text means the commit has nothing to send.
        if (text != null) {
            callback.callback(text, CommitProcessorHelpers.decorator(commit.hash(), current));
        }
        // Only the files this commit changed are listed, so each file version is searched at the
        // commit that made it.
        for (String path : commonInfo.getRest().getCommitDiff(commonInfo.getRepo(), commit.hash())) {
            if (stop) {
                break;
            }
            processFile(commit, path, current);
        }
    }

    /**
     * The latest commit up to the head that changed the file, whose author is who changed it
     * last; the head when it is not known.
     */
    private CommitInfo lastCommitOf(Commit head, String path) throws NoAtlassianConnectionException, FiveHundredException {
        BitBucketRest rest = commonInfo.getRest();
        // When the file's last commit is not known, the head is used, so the head's author counts
        // as the one who changed it last.
        String hash = rest.getLastCommitOfFile(commonInfo.getRepo(), head.getHash(), path).orElse(head.getHash());
        if (!commits.containsKey(hash)) {
            // A commit that cannot be fetched falls back to the head. It is still cached under the
            // hash that was found, so the lookup is not repeated.
            Commit c = hash.equals(head.getHash()) ? head : rest.getCommit(commonInfo.getRepo(), hash).orElse(head);
            commits.put(hash, CommitProcessorHelpers.commitInfo(c, rest));
        }
        return commits.get(hash);
    }

    private void processFile(CommitInfo commit, String path, boolean current)
            throws NoAtlassianConnectionException, FiveHundredException {
        // For example, "src/app/Main.java" gives "Main.java". A path without '/' stays whole,
        // because lastIndexOf returns -1.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // a name the extensions leave out is still reported when the file name patterns match it
        if (!seen.add(commit.hash() + "/" + path) || (!extensionMatcher.matches(name) && !filenamePatternMatcher.matches(name))) {
            return;
        }
        BitbucketFileInfo fi = CommitProcessorHelpers.fileInfo(commonInfo, commit, path, callback);
        // The file's size is counted as processed before its results are sent.
        searchState.fileProcessed(fi.getSize());
        callback.callback(fi, CommitProcessorHelpers.decorator(commit.hash(), current));
        // The pause follows each reported file, but not the files skipped above.
        sleepBetweenFiles();
    }

    /**
     * The pull request's title and description, with its comments when asked.
     */
    private void processPullRequest(JSONObject pr) throws NoAtlassianConnectionException, FiveHundredException {
        BitBucketRest rest = commonInfo.getRest();
        // optString returns "" when a field is missing, so a pull request without an id or title
        // still gets text.
        String id = pr.optString("id");
        StringBuilder text = new StringBuilder(pr.optString("title")).append('\n').append(pr.optString("description"));
        if (config.isSearchBitbucketComments()) {
            for (String c : rest.getPullRequestComments(commonInfo.getRepo(), id)) {
                // Each comment goes on its own line after passing through parseHtmlFields.
                text.append('\n').append(JiraRootFolderIterator.parseHtmlFields(c));
            }
        }
        JSONObject author = pr.optJSONObject("author");
        JSONObject user = author == null ? null : author.optJSONObject("user");
        String name = author == null ? "" : author.optString("display_name");
        String email = "";
        if (user != null) {
            // The nested user's displayName takes precedence over the author's display_name; the
            // email comes only from the user.
            name = user.optString("displayName", name);
            email = user.optString("emailAddress");
        }
        // The two field names cover cloud and on-prem; date() tries on-prem first.
        Instant created = date(pr, "created_on", "createdDate");
        Instant updated = date(pr, "updated_on", "updatedDate");
        if (!datesOK(updated, created)) {
            return;
        }
        String link = rest.getPullRequestLink(commonInfo.getRepo(), pr);
        // One link serves as both the API and the web address, and the shown path is "<repository>
        // pull request <id>". The owner is the email when present, otherwise the name.
        BitbucketFileInfo fi = BitbucketFileInfo.createBitbucketFileInfo("pull request " + id, "pull request",
                text.toString(), new BitbucketLinks(link, getLoggingName() + " pull request " + id, link),
                new BitbucketUserAndPermission(email.isEmpty() ? name : email, name, new HashSet<>()),
                commonInfo.getRepoAdminEmails(), new FileDates(created, updated, null), id);
        if (fi != null) {
            // Pull requests are always marked as the current version.
            callback.callback(fi, res -> res.setIsCurrentVersion(true));
        }
    }

    /**
     * A pull request's date: cloud's ISO field, else on-prem's epoch milliseconds; now when
     * neither is readable.
     */
    private static Instant date(JSONObject pr, String cloudName, String onPremName) {
        try {
            if (pr.has(onPremName)) {
                // optLong returns 0 for a value it cannot read, which gives the epoch start rather
                // than now.
                return Instant.ofEpochMilli(pr.optLong(onPremName));
            }
            // A missing cloud field reads as "", which fails to parse and so falls back to now.
            return OffsetDateTime.parse(pr.optString(cloudName)).toInstant();
        } catch (DateTimeParseException ex) {
            return Instant.now();
        }
    }
}
