/*
 * Reads a repository's branches, branch heads and commit history through BitBucketRest, bounded by
 * the search configuration. getBranches lists either the one default branch or the names from a
 * single getRepoBranches call. getHead takes the first commit of a branch's first page. getHistory
 * walks pages with getMore, keeping commits inside the date window, and stops at the depth or at
 * the first commit before the start date. Dates are read by the client's on-prem flag, the same
 * way as in CommitProcessorHelpers.commitInfo.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reads a repository's branches and history for a search, through the Bitbucket API, as the
 * search configuration bounds them: only the default branch or all, the history's depth (0: all)
 * and its date range (UTC).
 */
public class RepoApiHelper {

    private final BitBucketRest rest;
    private final AtlassianSearchConfiguration config;

    public RepoApiHelper(BitBucketRest rest, AtlassianSearchConfiguration config) {
        this.rest = rest;
        this.config = config;
    }

    /**
     * The names of the branches searched; "" stands for the default branch.
     */
    public List<String> getBranches(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        List<String> ret = new ArrayList<>();
        // Only this one name is listed, and getRepoBranches is never called.
        if (config.isOnlySearchDefaultBranch()) {
            ret.add(repo.getDefaultBranch());
            return ret;
        }
        // No getMore follows, so only what this one call returns is listed. An empty result gives
        // an empty list.
        Optional<BranchCollection> branches = rest.getRepoBranches(repo);
        for (Branch b : branches.map(BranchCollection::getBranches).orElse(List.of())) {
            ret.add(b.getName());
        }
        return ret;
    }

    /**
     * The branch's latest commit; empty for a branch without commits.
     */
    public Optional<Commit> getHead(BitbucketRepository repo, String branch)
            throws NoAtlassianConnectionException, FiveHundredException {
        // No page and an empty page both give empty. Otherwise the first commit listed is the
        // head.
        Optional<CommitCollection> page = rest.getCommitsForBranch(repo, branch);
        return page.isEmpty() || page.get().getCommits().isEmpty() ? Optional.empty()
                : Optional.of(page.get().getCommits().get(0));
    }

    /**
     * The branch's commits, latest first, within the configured depth and dates.
     */
    public List<Commit> getHistory(BitbucketRepository repo, String branch)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<Commit> ret = new ArrayList<>();
        // A depth of 0 or less sets no limit, because only depth > 0 is checked below.
        int depth = config.getHistoryDepth();
        // An unset bound leaves that side of the window open.
        Optional<Instant> from = instant(config.getHistoryFromDateTime());
        Optional<Instant> to = instant(config.getHistoryToDateTime());
        Optional<CommitCollection> page = rest.getCommitsForBranch(repo, branch);
        while (page.isPresent()) {
            for (Commit c : page.get().getCommits()) {
                Instant when = dateOf(c);
                // Ending here relies on the commits coming latest first, since later ones would be
                // older still. With a start of 10:00 and commits at 12:00, 11:00 and 09:00, the
                // walk stops at 09:00 and keeps two.
                if (from.isPresent() && when.isBefore(from.get())) {
                    return ret;
                }
                // The end bound is inclusive: a commit exactly at it is kept. A later commit is
                // skipped, but the walk goes on.
                if (to.isEmpty() || !when.isAfter(to.get())) {
                    ret.add(c);
                }
                // Only kept commits count, so with a depth of 2 the walk returns right after the
                // second one kept.
                if (depth > 0 && ret.size() >= depth) {
                    return ret;
                }
            }
            // An empty next page ends the walk.
            page = rest.getMore(page.get());
        }
        return ret;
    }

    private Instant dateOf(Commit c) {
        // A commit without a date counts as now. It then passes any start bound but is skipped by
        // an end bound in the past.
        if (c.getDate() == null || c.getDate().isEmpty()) {
            return Instant.now();
        }
        return rest.isOnPrem() ? Instant.ofEpochMilli(Long.parseLong(c.getDate())) : OffsetDateTime.parse(c.getDate()).toInstant();
    }

    private static Optional<Instant> instant(LocalDateTime t) {
        // The configured local time is read as UTC.
        return t == null ? Optional.empty() : Optional.of(t.toInstant(ZoneOffset.UTC));
    }
}
