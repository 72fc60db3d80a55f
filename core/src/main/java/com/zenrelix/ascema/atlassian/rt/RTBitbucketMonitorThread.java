/*
 * Polls one Bitbucket repository every 15 seconds and hands each commit it has not seen before to
 * a commit processor. It watches either the default branch only or every branch in a list fetched
 * once at start. run opens a single REST client for the thread's whole life and builds commonInfo,
 * which processCommits, dealWithCommit and the processor all read. The first successful pass only
 * records each branch's head hash in lastCommitForBranch. Later passes walk the latest-first
 * commit list until they reach that remembered hash. Each new commit is converted to a CommitInfo,
 * enriched with its comments and then processed for diffs, until the inherited stop flag ends the
 * loop.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketCommonInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.CommitProcessorHelpers;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.RTCommitProcessor;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseRTMonitor;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Given a BitBucket SearchConfig with the server info and the auth info, monitor
 * a repository for new commits and process them.
 */
public class RTBitbucketMonitorThread extends BaseRTMonitor implements IRTMonitorThread {
    private static final Logger LOG = Logger.getLogger(RTBitbucketMonitorThread.class.getName()); 
    /**
     * Null until run builds it, so processCommits and dealWithCommit can only be used from inside
     * run.
     */
    private BitbucketCommonInfo commonInfo;
    private final RTSearchConfiguration searchConfig;
    private final BitbucketRepository repo;
    private final IRTMonitorCallback callback;
    /**
     * Maps a branch name to the hash of the newest commit seen on that branch; in default-branch
     * mode the single key is "defaultBranch".
     */
    private final HashMap<String,String> lastCommitForBranch = new HashMap<>();
                
    public RTBitbucketMonitorThread( RTSearchConfiguration searchConfig
            , BitbucketRepository repo 
            , IRTMonitorCallback callback) {
        super(searchConfig.getCommon());
        this.searchConfig = searchConfig;
        this.repo = repo;
        this.callback = callback;
    }
    
    @Override
    public void run() {  

        LOG.log(Level.INFO, "RT Bitbucket monitor thread processing - started for Repo {0} @ {1}",
                 new Object[]{repo.getFullName(),
                                LocalDateTime.now().atOffset(ZoneOffset.UTC)
                                      .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});
        // Try-with-resources closes the client whether the loop ends through stop or through a
        // connection error raised while setting up.
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {            
            commonInfo = new BitbucketCommonInfo(rest, repo, callback
                                , searchConfig.getAtlassian(), true);   
            
            // Stays empty in default-branch mode; otherwise the branch list is fetched once, here,
            // and reused on every pass.
            Optional<BranchCollection> optBranches = Optional.empty();        
            if(!searchConfig.getAtlassian().isOnlySearchDefaultBranch()){
                // get all branches
                optBranches = rest.getRepoBranches(commonInfo.getRepo());  
            }
            // Starting in head-only mode keeps the repository's existing history from being
            // processed when the thread starts.
            boolean justFetchHead = true;
            while(!stop) {  
                try {
                if(searchConfig.getAtlassian().isOnlySearchDefaultBranch()){
                    // only commits on default branch
                    Optional<CommitCollection> optColl = rest.getCommitsForRepo(commonInfo.getRepo());   
                    processCommits(justFetchHead, "defaultBranch", optColl, rest);                     
                } else {
                    Map<Branch, Optional<CommitCollection>> commitsInBranch = rest.getCommitsForRepoBranches(commonInfo.getRepo(), optBranches);                        
                    for (Map.Entry<Branch, Optional<CommitCollection>> entry : commitsInBranch.entrySet()) {
                        processCommits(justFetchHead, entry.getKey().getName(), entry.getValue(), rest);                        
                    }
                }                   
                // Cleared only after a pass finishes without an exception, so if the first pass
                // fails the next one still only records heads.
                justFetchHead = false;
                } catch (NoAtlassianConnectionException | FiveHundredException ex) {
                    // Connection and server errors skip the rest of this pass; the loop sleeps and
                    // tries again.
                    LOG.log(Level.WARNING, null, ex);
                }
                // sleep and let the other threads do their job for a while.
                try {
                    // wait 15 seconds then ask again
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the sleep short; the loop ends only when stop is set.
                    LOG.log(Level.INFO, ex.getMessage());
                }
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            // Reached only when creating the client or fetching branches fails, which ends the
            // thread without polling.
            LOG.log(Level.WARNING, null, ex);
        }       
        LOG.log(Level.INFO, "Quiting run for Repo {0} @ {1}",
                            new Object[]{repo.getFullName(),
                                        LocalDateTime.now().atOffset(ZoneOffset.UTC)
                                              .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});
    }

    /**
     * Remember the latest commit of the branch and, unless only the head is
     * wanted, process the commits newer than the one seen last time.
     * 
     * @param justGetHead only record the head commit, process nothing
     * @param branchName branch the commits belong to
     * @param optCol bitbucket commits we got last, latest first
     * @param rest bitbucket rest
     * @throws NoAtlassianConnectionException
     * @throws FiveHundredException 
     */
    private void processCommits(boolean justGetHead, String branchName, Optional<CommitCollection> optCol
                               , BitBucketRest rest) 
                            throws NoAtlassianConnectionException, FiveHundredException {
                // Used only in the log line below.
                int numOfCommitsProcessed = 0;
                if(optCol.isPresent()){
                    CommitCollection coll = optCol.get();
                    List<Commit> commits = coll.getCommits();
                    // An empty list returns before the stored head is touched, so the next pass
                    // still compares against the previous head.
                    if(commits.isEmpty()){
                        LOG.log(Level.WARNING, "loop failed to find new commits in {0}", commonInfo.getRepo().getFullName());
                        return;
                    }
        
                    // The empty default matches no hash, so a branch seen for the first time
                    // outside head-only mode has every returned commit processed.
                    String oldHead = lastCommitForBranch.getOrDefault(branchName, "");
                    String newHead = commits.get(0).getHash();  // always get latest first
                    // The head is stored before any commit is processed, so if dealWithCommit
                    // throws part-way the next pass compares against this new head.
                    lastCommitForBranch.put(branchName, newHead);
                    
                    if(!justGetHead){
                        if(!commits.isEmpty()){
                            // Example: commits [C3, C2, C1] with oldHead C1 processes C3 and C2
                            // and stops at C1; if oldHead is not in the list, every returned
                            // commit is processed.
                            for (Commit commit : commits) {
                                if(commit.getHash().equals(oldHead)){
                                    // we have probed it before
                                    break;
                                }
                                dealWithCommit(commit, rest);
                                numOfCommitsProcessed++;
                            }
                        }
                    } else {
                        LOG.log(Level.INFO, "Head commit is {0} for {1}", new Object[]{newHead, branchName});
                    }            
                    // The hash is cut to its first seven characters for the log, which requires a
                    // hash at least that long.
                    LOG.log(Level.FINE, "RT Bitbucket monitor thread processed {0} commits (last commit was {1}) in Repo {2} - branch {3}   @ {4}"
                                , new Object[]{numOfCommitsProcessed, newHead.substring(0,7)
                                        , commonInfo.getRepo().getFullName(),  branchName
                                        , LocalDateTime.now().atOffset(ZoneOffset.UTC)
                                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});                 
                } else {                 
                   // An absent collection leaves the stored head unchanged.
                   LOG.log(Level.WARNING, "loop failed to find new commits in {0}", commonInfo.getRepo().getFullName());
                }
    }    
    
    /**
     * Process the diffs of a commit, including its comments
     * 
     * @param commit
     * @param rest
     * @throws NoAtlassianConnectionException
     * @throws FiveHundredException 
     */
    private void dealWithCommit(Commit commit, BitBucketRest rest) throws NoAtlassianConnectionException, FiveHundredException  { 
        // Order matters: the commit is converted, then its comments are attached, then the diffs
        // are processed; stop is passed on so the processor can see it.
        LOG.log(Level.INFO, "RTP Bitbucket processing - commit {0} , {1}",new Object[]{commit.getHash(), commit.getMessage()}); 
                
        CommitInfo commitInfo = convertCommitToCommitInfo(commit, rest);
        commitInfo = CommitProcessorHelpers.updateIfCommitHasComments(commonInfo, commitInfo);
        getCommitProcessor(commonInfo).processDiffsInCommitForRT(commitInfo, stop);
    } 
    
    private CommitInfo convertCommitToCommitInfo(Commit commit, BitBucketRest rest){
        Instant commitDateInstant = null;
        // Cloud commit dates are ISO offset strings, while on-prem dates are epoch milliseconds
        // held as a string.
        if(!rest.isOnPrem()){
            commitDateInstant = convertDateStrToInstant(DateTimeFormatter.ISO_OFFSET_DATE_TIME, commit.getDate());
        } else {                
            // A missing or empty on-prem date leaves the date null rather than failing.
            if(commit.getDate() != null && !commit.getDate().isEmpty()){      
                commitDateInstant = Instant.ofEpochMilli(Long.parseLong(commit.getDate()));
            }
        }
        // Without an author, both name and last-modified become empty strings.
        String author = commit.getAuthor() != null ?commit.getAuthor().getDisplayName() : "";
        String lastModified = commit.getAuthor() != null ? commit.getAuthor().getEmailAddress() : "";
        // When no email is available, the display name is used as the last-modified value.
        if(lastModified.isEmpty()){
            lastModified = author;
        }
        // The commit message fills two CommitInfo arguments.
        return new CommitInfo(commit.getHash(), author, lastModified, commit.getMessage()
                    , commit.getMessage(), commitDateInstant);       
    }
    
    private RTCommitProcessor getCommitProcessor(BitbucketCommonInfo commonInfo) throws NoAtlassianConnectionException{
        // A new processor is built for every commit, over the same shared commonInfo and callback.
        return new RTCommitProcessor(commonInfo, callback);
    }
    
    private Instant convertDateStrToInstant(DateTimeFormatter dateFormat, String dateStr){
        ZonedDateTime zdt = ZonedDateTime.parse(dateStr, dateFormat);
        return zdt.toInstant();
    }
}
