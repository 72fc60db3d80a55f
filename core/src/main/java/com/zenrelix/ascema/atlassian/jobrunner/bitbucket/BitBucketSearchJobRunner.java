/*
 * Gathers the repositories to search, starts one CommitProcessor per repository on the inherited
 * executor, and waits for them all before the REST client closes. Each processor hands its file
 * infos back through callback. For a knowledge base search, callback sends embeddings; otherwise
 * it matches the item with the inherited getMatches and sends each result, decorated by the
 * processor, through the manager client. A lost connection or a server error while listing
 * repositories is reported through onNoCloudConnection or onServerFiveHundred instead of being
 * thrown.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoApiHelper;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The Bitbucket part of an Atlassian search: the chosen repositories' current files or history,
 * pull requests and comments, one {@link CommitProcessor} per repository, matched and sent as the
 * Jira search does, each result with its commit.
 */
public class BitBucketSearchJobRunner extends BaseAtlassianSearchJobRunner implements IBitbucketCallback {

    private static final Logger LOG = Logger.getLogger(BitBucketSearchJobRunner.class.getName());

    private final TopLevel topLevel;
    private final AtlassianSearchConfiguration config;

    public BitBucketSearchJobRunner(WorkPackage wp, TopLevel topLevel) {
        super(wp);
        this.topLevel = topLevel;
        config = ((SearchCommand) job.command()).getConfig().getAtlassian();
    }

    @Override
    public void run() {
        // Names the thread after the task instance, so its log lines can be told apart from other
        // searches.
        Thread.currentThread().setName("Bitbucket Search Runner " + job.getTaskInstanceId());
        LOG.info("Starting bitbucket search");
        // the client stays open until every repository's processor has finished with it
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            List<BitbucketRepository> repos = new ArrayList<>();
            // Pages through every repository: the loop ends when getMore returns an empty
            // Optional.
            if (config.isSearchAllRepos()) {
                Optional<RepositoryCollection> page = rest.getAllRepositories();
                while (page.isPresent()) {
                    repos.addAll(page.get().getRepositories());
                    page = rest.getMore(page.get());
                }
            } else {
                // only the repositories chosen for this connection's host
                for (BitbucketRepo r : config.getSpecificRepos()) {
                    // A chosen repository is taken when its host matches either the credentials'
                    // host or the host the client talks to.
                    if (r.getHostname().equals(credentials.getHost()) || r.getHostname().equals(rest.getHost())) {
                        rest.getRepository(r).ifPresent(repos::add);
                    }
                }
            }
            LOG.log(Level.INFO, "Found {0} repositories", repos.size());
            RepoApiHelper helper = new RepoApiHelper(rest, config);
            for (BitbucketRepository repo : repos) {
                try {
                    // Each repository gets its own root folder in topLevel, keyed by its full
                    // name.
                    BitbucketCommonInfo info = new BitbucketCommonInfo(rest, repo, sleepBetweenFilesMs, config,
                            job.getTaskInstanceId(), topLevel.addOrGetRootFolder(repo.getFullName()), helper, false);
                    CommitProcessor processor = new CommitProcessor(info, sleepBetweenFilesMs, this, searchCommon);
                    allJobs.add(Pair.of(executor.submit(processor), processor));
                } catch (RepoException ex) {
                    LOG.log(Level.WARNING, "{0}: {1}", new Object[]{repo.getFullName(), ex.getMessage()});
                }
            }
            // Blocks until every submitted processor has ended; a failed or interrupted one is
            // only logged, and the wait goes on with the next.
            allJobs.forEach(f -> {
                try {
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            });
            // Shut down only after all processors have ended.
            executor.shutdown();
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            onNoCloudConnection(ex.getMessage());
        } catch (FiveHundredException ex) {
            // Reported against the connection's host and the Bitbucket area, because the failure
            // happened while listing repositories, not inside one of them.
            onServerFiveHundred(credentials.getHost(), "fetching repositories " + ex.getMessage(), CommitProcessor.AREA);
        }
        LOG.info("Finished bitbucket search");
    }

    /**
     * Matches the item under whom made its commit and sends its results, decorated with the
     * commit.
     */
    @Override
    public void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator) {
        // A knowledge base search sends every sub-part as an embedding and does no matching.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        // Builds the retrieval result for a matching part: its text as bytes in the platform's
        // default charset, and a stored name made from the path with slashes replaced, e.g.
        // repo/src/a.java with part body gives repo_src_a.java_body.txt.
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, CommitProcessor.AREA, partName);
            rr.setContent(subPart.toString().getBytes());
            rr.setStoredFilename(fi.getPath().replace("\\", "_").replace("/", "_") + "_" + partName + ".txt");
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, CommitProcessor.AREA, fi.getLastModifiedBy(), false);
        // A client is only waited for when there is something to send, so items without matches
        // never block.
        Optional<IEndpointClient> client = toSend.isEmpty() ? Optional.empty() : con.getClientOrWait();
        if (client.isPresent()) {
            for (SearchResult res : toSend) {
                // decorate runs on each result just before it is sent, so the added commit details
                // reach the manager.
                resultDecorator.decorate(res);
                // A refused send is logged and the loop moves on; the result is not sent again.
                if (!client.get().sendResult(res)) {
                    LOG.log(Level.WARNING, "add result failed");
                }
            }
        }
    }
}
