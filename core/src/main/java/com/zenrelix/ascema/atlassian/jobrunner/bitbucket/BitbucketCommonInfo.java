/*
 * Gathers the per-repository context used while scanning one Bitbucket repository: the REST
 * client, the repository, the search configuration, and the permissions and admin emails looked up
 * once at construction. From these it derives a BitbucketEnv that holds the host and URL prefix
 * for links. It also sets scan options: parallelism drops from two to one when a sleep between
 * files is requested, and commit-level parallelism is chosen when the history type is ALL. It
 * builds named ForkJoin pools sized by that parallelism and detects MIME types from file bytes and
 * names. One constructor serves batch scans with progress state and a repo API helper; the other
 * serves real-time monitoring and leaves the helper null.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoApiHelper;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRepoUserGroupCache;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.RepoPermissions;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketEnv;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.rt.IRTMonitorCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.logging.Logger;

/**
 * for content that is common to 1 repository
 */
public class BitbucketCommonInfo {

    /**
     * A single detector per instance, shared by both getMimeType overloads.
     */
    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    private final AtlassianSearchConfiguration searchConfig;
    private final BitbucketRepository repo;
    private final BitBucketRest rest;
    private final RepoApiHelper repoApiHelper;
    private final boolean isOnPrem;
    private final BitbucketEnv bitbucketEnv;

    private final RepoPermissions repoPermissions;
    private final String repoAdminEmails;

    private final boolean onlyProcessFilenames = false;
    private SearchFolderState searchFolderState;
    private String taskInstanceId;
    private int sleepBetweenFilesMs;
    /**
     * Starts at two workers; the constructors lower it to one when a positive sleep is set.
     */
    private int parallelism = 2;
    private boolean parallelCommitsRatherThanBranches = false;

    //for when the Repository was created to do an RT scan
    private boolean isRT = false;
    
    private static final Logger LOG = Logger.getLogger(BitbucketCommonInfo.class.getName());

    /**
     * for non real time
     */
    public BitbucketCommonInfo(BitBucketRest rest, BitbucketRepository repo, int sleepBetweenFilesMs,
            AtlassianSearchConfiguration atlassianSearchConfig, String taskInstanceId, SearchFolderState progress,
            RepoApiHelper repoApiHelper, boolean isRT
    ) throws RepoException {
        this.repo = repo;
        this.searchConfig = atlassianSearchConfig;
        this.repoApiHelper = repoApiHelper;

        this.isRT = isRT;
        
        // For example, a sleep of 500 ms gives a parallelism of 1, while a sleep of 0 leaves it at
        // 2.
        if (sleepBetweenFilesMs > 0) {
            parallelism = 1;
        }

        // True only for the ALL history type; every other history type leaves it false, so
        // branches rather than commits are processed in parallel.
        this.parallelCommitsRatherThanBranches = atlassianSearchConfig.getHistoryType().equals(BitbucketHistoryType.ALL);

        this.taskInstanceId = taskInstanceId;
        this.searchFolderState = progress;

        this.rest = rest;
        // Permissions come from BitBucketRepoUserGroupCache using this repo and REST client, which
        // is why rest must already be assigned.
        this.repoPermissions = BitBucketRepoUserGroupCache.getPermissionsForRepo(repo, rest);
         this.repoAdminEmails = repoPermissions.getAdminEmails();

        this.isOnPrem = rest.isOnPrem();
        // createBitBucketEnv reads getRest() and repo, so it must run after both are assigned; the
        // real-time constructor keeps the same order.
        bitbucketEnv = createBitBucketEnv(isOnPrem);
    }

    /**
     * for real time
     *
     * @param isRT, was this created for monitoring
     */
    public BitbucketCommonInfo(BitBucketRest rest, BitbucketRepository repo, IRTMonitorCallback callback,
            AtlassianSearchConfiguration searchConfig, boolean isRT
    ) {
        // Used for real-time monitoring: there is no task id or progress state, and repoApiHelper
        // stays null, so code on this path must not rely on getRepoApiHelper.
        this.repo = repo;
        this.isRT = isRT;
        this.rest = rest;
        this.repoPermissions = BitBucketRepoUserGroupCache.getPermissionsForRepo(repo, rest);
        this.repoAdminEmails = repoPermissions.getAdminEmails();
        isOnPrem = rest.isOnPrem();
        bitbucketEnv = createBitBucketEnv(isOnPrem);
        if (sleepBetweenFilesMs > 0) {
            parallelism = 1;
        }
        this.repoApiHelper = null;
        this.searchConfig = searchConfig;
    }

    /**
     * On-premises, the host is the server URL and the prefix is the server URL plus the context,
     * so server "S" with context "C" gives the prefix "SC". In the cloud, the host stays empty and
     * the prefix is the repository URL built from the workspace name and slug.
     */
    private BitbucketEnv createBitBucketEnv(boolean isOnPrem) {

        String bitbucketHost = "";

        String serverUrlPrefix;
        if (isOnPrem) {
            serverUrlPrefix = getRest().getServerUrl() + getRest().getContext();
            bitbucketHost = getRest().getServerUrl();
        } else {
            serverUrlPrefix = getRest().getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug());
        }

        return new BitbucketEnv(isOnPrem, bitbucketHost, serverUrlPrefix);
    }

    public AtlassianSearchConfiguration getSearchConfig() {
        return searchConfig;
    }

    public RepoApiHelper getRepoApiHelper() {
        return repoApiHelper;
    }

    public BitbucketRepository getRepo() {
        return repo;
    }

    public RepoPermissions getRepoPermissions() {
        return repoPermissions;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public boolean isProcessOnlyFilenames() {
        return onlyProcessFilenames;
    }

    public int getParallelism() {
        return parallelism;
    }

    public SearchFolderState getSearchFolderState() {
        return searchFolderState;
    }

    public String getRepoAdminEmails() {
        return repoAdminEmails;
    }

    public boolean isParallelCommitsRatherThanBranches() {
        return parallelCommitsRatherThanBranches;
    }

    public void setParallelCommitsRatherThanBranches(boolean parallelCommitsRatherThanBranches) {
        this.parallelCommitsRatherThanBranches = parallelCommitsRatherThanBranches;
    }

    public BitbucketEnv getBitbucketEnv() {
        return bitbucketEnv;
    }

    public MimeType getMimeType(String filePath, byte[] content) {
        // Only the last name element reaches the detector, so "src/app/Main.java" is detected as
        // "Main.java" together with its bytes.
        Path path = Paths.get(filePath);
        return getMimeType(path, content);
    }

    public MimeType getMimeType(Path filePath, byte[] content) {
        return detector.getType(content, filePath.getFileName().toString());
    }

    /**
     * Each call creates a new pool, which the caller owns; it is not shared between calls.
     */
    public ForkJoinPool getThreadPool(String name) {

        ForkJoinPool.ForkJoinWorkerThreadFactory fac = pool -> {
            final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            // Worker threads are named after the given name plus their pool index, so "commits"
            // gives "commits-0", "commits-1" and so on.
            thread.setName(name + "-"
                    + thread.getPoolIndex());
            return thread;
        };

        // Uncaught worker exceptions are logged by message only, without a stack trace.
        Thread.UncaughtExceptionHandler handler = (Thread t, Throwable e) -> LOG.warning(e.getMessage());

        // Sized by getParallelism; asyncMode false means locally forked tasks are taken in LIFO
        // order.
        return new ForkJoinPool(getParallelism(), fac, handler, false);
    }

    public boolean isRT() {
        return isRT;
    }

    public BitBucketRest getRest() {
        return rest;
    }
    


}
