/*
 * Turns Bitbucket commits into records the search matches, and holds no state of its own.
 * commitInfo reads a raw Commit into a CommitInfo, and updateIfCommitHasComments can then add the
 * commit's comments to the text searched. commitTextInfo and fileInfo build the file records for
 * the commit's message and for one file at that commit. Both take their owner, modifier and dates
 * from the commit through userOf and datesOf. decorator then stamps each result with the commit
 * hash and whether that commit is the branch's latest.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;

/**
 * Helpers of the commit processors: the items of a commit (its text, its files) as records to
 * match, and the decoration of their results.
 */
public class CommitProcessorHelpers {

    /**
     * Only static methods, so no instance is ever made.
     */
    private CommitProcessorHelpers() {
    }

    /**
     * What the processors need of the commit: cloud dates are ISO 8601, on-prem ones epoch
     * milliseconds; the author's e-mail address, else name, is who changed it.
     */
    public static CommitInfo commitInfo(Commit commit, BitBucketRest rest) {
        // Stays null when the commit carries no date or an empty one, and datesOf later reads that
        // as now. On-prem text must be whole epoch milliseconds, so "1000" is one second after the
        // epoch; cloud text must parse as an offset date-time. Otherwise the parse throws out of
        // this method.
        Instant date = null;
        if (commit.getDate() != null && !commit.getDate().isEmpty()) {
            date = rest.isOnPrem() ? Instant.ofEpochMilli(Long.parseLong(commit.getDate()))
                    : OffsetDateTime.parse(commit.getDate()).toInstant();
        }
        // A commit without an author gets "" for both the name and the e-mail address.
        String author = commit.getAuthor() != null ? commit.getAuthor().getDisplayName() : "";
        String email = commit.getAuthor() != null ? commit.getAuthor().getEmailAddress() : "";
        // The message is passed twice: once kept as the message and once as the text searched,
        // which updateIfCommitHasComments may later extend.
        return new CommitInfo(commit.getHash(), author, email.isEmpty() ? author : email, commit.getMessage(),
                commit.getMessage(), date);
    }

    /**
     * The commit with the text of its comments added to the text searched.
     */
    public static CommitInfo updateIfCommitHasComments(BitbucketCommonInfo commonInfo, CommitInfo commitInfo)
            throws NoAtlassianConnectionException, FiveHundredException {
        // No comments gives back the same instance unchanged.
        List<String> comments = commonInfo.getRest().getCommitComments(commonInfo.getRepo(), commitInfo.hash());
        if (comments.isEmpty()) {
            return commitInfo;
        }
        // With the text "fix" and the comments ["a", "b"], the text searched becomes "fix\na\nb".
        // The message, author and date are carried over as they were.
        String text = commitInfo.textToSearch() + "\n" + String.join("\n", comments);
        return new CommitInfo(commitInfo.hash(), commitInfo.author(), commitInfo.lastModifiedBy(), commitInfo.message(),
                text, commitInfo.date());
    }

    /**
     * The commit's message (and comments), linked to the commit; null when it has no text.
     */
    public static BitbucketFileInfo commitTextInfo(BitbucketCommonInfo commonInfo, CommitInfo commit) {
        BitBucketRest rest = commonInfo.getRest();
        BitbucketRepository repo = commonInfo.getRepo();
        // The commit's web page is built as the repository URL plus "/commits/" plus the hash.
        String uiUrl = rest.getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug()) + "/commits/" + commit.hash();
        // That one URL is used as both the API link and the UI link. The object path reads "<full
        // name> commit <hash>".
        CommitProcessor.BitbucketLinks links = new CommitProcessor.BitbucketLinks(uiUrl,
                repo.getFullName() + " commit " + commit.hash(), uiUrl);
        return BitbucketFileInfo.createBitbucketFileInfo("commit " + commit.hash(), "commit", commit.textToSearch(), links,
                userOf(commonInfo, commit), commonInfo.getRepoAdminEmails(), datesOf(commit), commit.hash());
    }

    /**
     * The file as it is at the commit, parsed, linked to its page at that commit.
     */
    public static BitbucketFileInfo fileInfo(BitbucketCommonInfo commonInfo, CommitInfo commit, String path,
            IIterationErrorsCallback cb) throws NoAtlassianConnectionException, FiveHundredException {
        BitBucketRest rest = commonInfo.getRest();
        BitbucketRepository repo = commonInfo.getRepo();
        // The bytes are the file as it is at this commit, and their length is the size recorded.
        byte[] content = rest.getFileAtCommit(repo, commit.hash(), path);
        // Takes the text after the last '/', so "a/b.txt" gives "b.txt" and "README" stays as it
        // is.
        String name = path.substring(path.lastIndexOf('/') + 1);
        BitbucketUserAndPermission who = userOf(commonInfo, commit);
        BitbucketFileInfo info = new BitbucketFileInfo(rest.getFileUrl(repo, commit.hash(), path),
                repo.getFullName() + "/" + path, name, datesOf(commit), content.length, who.getLastModifiedBy(),
                who.getOwner(), commonInfo.getMimeType(path, content), who.getPermission(),
                commonInfo.getRepoAdminEmails(), true);
        // The file's web page at this commit, which the errors and the parsed parts point to.
        String link = rest.getFileWebLink(repo, commit.hash(), path);
        // Each part the parser yields is added as a sub-part of info. Unprocessable and
        // password-protected content is reported to cb with the web link rather than thrown.
        ParserFactory.buildRecurisveParser(false).parse(ParserHints.fromJustFilePath(path),
                new ByteArrayInputStream(content), new IParserCallback() {

            @Override
            public void callback(ParseResult res) {
                info.addSubPart(res);
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                cb.onUnprocessable(ex, link);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                cb.onPasswordProtected(info.getPath(), link, ex.getMessage());
            }
        });
        // Runs after the parse so that every sub-part added by then carries the web link at this
        // commit.
        info.getSubParts().forEach(p -> p.setLink(link));
        return info;
    }

    /**
     * Puts the commit (its hash as the version) and whether it is the branch's latest on each
     * result.
     */
    public static ISearchResultDecorator decorator(String hash, boolean current) {
        // Results decorated this way carry the commit hash as their version.
        return res -> {
            res.setVersion(hash);
            res.setIsCurrentVersion(current);
        };
    }

    private static BitbucketUserAndPermission userOf(BitbucketCommonInfo commonInfo, CommitInfo commit) {
        // Built from the commit alone: its e-mail-or-name and its author name, with a new, empty
        // permission set.
        return new BitbucketUserAndPermission(commit.lastModifiedBy(), commit.author(), new HashSet<>());
    }

    private static FileDates datesOf(CommitInfo commit) {
        // With no date, now serves as both the created and the modified time.
        Instant when = commit.date() == null ? Instant.now() : commit.date();
        return new FileDates(when, when, null);
    }
}
