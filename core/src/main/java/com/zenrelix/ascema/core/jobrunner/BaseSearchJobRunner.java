package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.fileinfo.IFileInfo;
import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand.CommandType;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult.ResultType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A job that searches files or items for a search's patterns and sends what matches to the
 * manager: search, retrieval and knowledge base jobs, and real time protection.
 *
 * <p>A subclass goes through its platform, usually with iterators run on {@link #executor}, one
 * per root, each added to {@link #allJobs} so it is stopped with the job; it hands each item to
 * {@link #getMatches}, sends the results, and calls {@link #notifyDone} at the end.
 *
 * <p>The job keeps its place in the job's {@link SearchState}: a pause (or quiet time, or a lost
 * connection) saves it, and the job sent again carries on from it; a cancel or the end of the job
 * drops it. Real time protection keeps no place.
 *
 * <p>The job's priority sets its pace: a job of the lowest priorities waits a little after each
 * file, one of the highest checks the parts of a file on several threads.
 */
public abstract class BaseSearchJobRunner extends BaseJobRunner implements IIterationErrorsCallback {

    private static final Logger LOG = Logger.getLogger(BaseSearchJobRunner.class.getName());

    /**
     * Threads for the iterators of one job.
     */
    static final int ITERATOR_THREADS = 2;

    protected final SearchFilterCommon searchCommon;
    protected final SearchState searchState;
    protected final ExecutorService executor;
    /**
     * The pieces of the job, each with its future. A piece added after the job was stopped is
     * stopped at once.
     */
    protected final List<Pair<Future<?>, IStoppable>> allJobs;
    protected final int sleepBetweenFilesMs;
    protected final boolean runSubPartsInParallel;
    protected final boolean isRunningRetrievalJob;
    protected final boolean isRunningKnowledgeBaseSearch;
    protected final MatcherWrapper matcher;

    private final boolean keepsPlace;
    private final AtomicBoolean lostConnectionReported = new AtomicBoolean(false);

    protected BaseSearchJobRunner(WorkPackage wp, SearchFilterCommon searchCommon) {
        super(wp);
        this.searchCommon = searchCommon;
        CommandType type = job.command().getCommandType();
        this.isRunningRetrievalJob = type == CommandType.RETRIEVAL;
        this.isRunningKnowledgeBaseSearch = type == CommandType.KNOWLEDGEBASE_SEARCH;
        // Real time protection gets a fresh state with no manager, so its place is never saved or
        // dropped.
        this.keepsPlace = type != CommandType.PROTECT;
        if (keepsPlace) {
            this.searchState = wp.ssMgr().getState(con, job);
            // The state must have the manager and connection before save, done or progress are
            // called on it.
            this.searchState.setServerCon(wp.ssMgr(), con);
        } else {
            this.searchState = new SearchState(null, con, job);
        }
        // LOWEST waits 50 ms after each file, so 1000 files add 50 seconds. LOW waits 10 ms,
        // adding 10 seconds. Other priorities do not wait.
        switch (job.getPriority()) {
            case LOWEST:
                sleepBetweenFilesMs = 50;
                break;
            case LOW:
                sleepBetweenFilesMs = 10;
                break;
            default:
                sleepBetweenFilesMs = 0;
                break;
        }
        // This relies on the enum's declaration order. Only priorities declared after MEDIUM check
        // parts in parallel, so reordering JobPriority changes this.
        this.runSubPartsInParallel = job.getPriority().ordinal() > JobPriority.MEDIUM.ordinal();
        AtomicInteger count = new AtomicInteger();
        // Daemon threads do not keep the agent's JVM alive. Thread numbers start at 1.
        this.executor = Executors.newFixedThreadPool(ITERATOR_THREADS, r -> {
            Thread t = new Thread(r, "Search " + job.getDisplayName() + " " + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // Copy-on-write lets stopJob go through a snapshot while pieces are still being added.
        this.allJobs = new CopyOnWriteArrayList<>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(Pair<Future<?>, IStoppable> piece) {
                boolean ret = super.add(piece);
                // The volatile reason is read once, so a piece added after stopJob's loop has
                // passed is still stopped, with that reason.
                StopReason reason = stopReason;
                if (reason != null) {
                    piece.getValue().stop(reason, "");
                }
                return ret;
            }
        };
        this.matcher = new MatcherWrapper(wp, searchCommon, runSubPartsInParallel);
    }

    /**
     * Stops every piece of the job, and keeps or drops its place.
     */
    @Override
    public void stopJob(StopReason reason, String info) {
        // The base class goes first, so stopReason is set before the pieces stop. A piece added in
        // between is stopped by add.
        super.stopJob(reason, info);
        for (Pair<Future<?>, IStoppable> piece : allJobs) {
            piece.getValue().stop(reason, info);
        }
        if (keepsPlace) {
            // A cancel drops the saved place, so the job will not carry on from it. Any other stop
            // saves it.
            if (reason == StopReason.CANCEL) {
                workPack.ssMgr().removeCanceled(job.getTaskInstanceId());
            } else {
                workPack.ssMgr().save(job.getTaskInstanceId());
            }
        }
    }

    /**
     * The end of the job's run: done, unless it was stopped, when its place is saved once more
     * with what the pieces did while stopping.
     */
    @Override
    protected void notifyDone(Progress progress) {
        // A stopped job reports no DONE. Its place is saved again so it includes the pieces' work
        // after the stop.
        if (isStopped()) {
            if (keepsPlace && stopReason != StopReason.CANCEL) {
                workPack.ssMgr().save(job.getTaskInstanceId());
            }
            return;
        }
        super.notifyDone(progress);
        if (keepsPlace) {
            // The place is dropped only after DONE is reported, so a job stopped before this point
            // keeps it.
            workPack.ssMgr().done(job.getTaskInstanceId());
        }
    }

    @Override
    protected Progress getProgress() {
        return searchState.getProgress();
    }

    @Override
    protected void onStateChange(JobState newState) {
        // The state's run time counts only while the job is running.
        if (newState.isRunning()) {
            searchState.runStarted();
        } else {
            searchState.runStopped();
        }
    }

    /**
     * The results for an item: one per part that matched, of the kind the job makes.
     *
     * @param creator makes a retrieval job's result with the part's content; null when the job
     * needs no content
     * @param userOrOtherName whom the item belongs to, e.g. an e-mail address; empty for the
     * item's owner
     * @param onlyFileNamePatterns check only the file name patterns
     */
    protected List<SearchResult> getMatches(IRetrievalResultCreator creator, IFileInfo fi, NamedArea area,
            String userOrOtherName, boolean onlyFileNamePatterns) {
        ResultType type;
        if (isRunningRetrievalJob) {
            type = ResultType.RETRIEVAL_RESULT;
        } else if (job.command().getCommandType() == CommandType.PROTECT) {
            type = ResultType.RT_PROTECT_RESULT;
        } else {
            type = ResultType.SEARCH_RESULT;
        }
        // Only a retrieval job is given the creator, so other jobs never fetch content.
        return matcher.getMatches(isRunningRetrievalJob ? creator : null, fi, area, userOrOtherName,
                onlyFileNamePatterns, type);
    }

    /**
     * A retrieval job's result for a part of an item, reported under the platform's host; the
     * caller adds the content.
     */
    protected RetrievalResult createRetrievalResult(String host, IFileInfo fi, FileInfoSubPart subPart, NamedArea area,
            String partName) {
        return new RetrievalResult(job, host, fi.getPath(), partName, subPart.getInfo(), subPart.getLink(), area,
                fi.getFileDates(), fi.getLastModifiedBy(), fi.getOwner(), fi.getOwner(), fi.getPermissionsAsString());
    }

    /**
     * Sends a part's text for the knowledge base of a knowledge base search.
     */
    protected void sendEmbedding(FileInfoSubPart part, IFileInfo fi) {
        // A part with blank text sends nothing.
        if (part.getText().isBlank()) {
            return;
        }
        sendResult(new EmbeddingResult(job, matcher.getDeviceName(), fi.getPath(), part.getName(), part.getLink(),
                fi.getFileDates(), fi.getOwner(), part.getMetadata(), part.getText()));
    }

    /**
     * Matches a cloud platform's item and sends its results (its text for a knowledge base
     * search), each with the id the platform's actions use when the area has actions; a retrieval
     * fetches the item's content.
     */
    protected void sendCloudMatches(IFileInfo fi, NamedArea area, String user, String actionableId,
            Callable<byte[]> content, boolean onlyFilenamePatterns, boolean isEmail) {
        // A knowledge base search sends every part's text and does no matching.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart part : fi.getSubParts()) {
                sendEmbedding(part, fi);
            }
            return;
        }
        List<SearchResult> results = getMatches((part, partName) -> {
            RetrievalResult rr = createRetrievalResult(matcher.getDeviceName(), fi, part, area, partName);
            try {
                // The content is fetched each time a retrieval result is made. A failed fetch
                // leaves that part without a result, and the other parts carry on.
                rr.setContent(content.call());
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Cannot fetch {0} for retrieval: {1}", new Object[]{fi.getPath(), ex.getMessage()});
                return Optional.empty();
            }
            rr.setStoredFilename(fi.getFilename());
            rr.setIsEmail(isEmail);
            return Optional.of(rr);
        }, fi, area, user, onlyFilenamePatterns);
        // Worked out once per item, not per result.
        boolean setId = shouldSetActionableId(area);
        for (SearchResult res : results) {
            if (setId) {
                res.setActionableId(actionableId);
            }
            sendResult(res);
        }
    }

    /**
     * Whether results in the area carry the id the platform's actions use, which the manager
     * needs when it acts on them later.
     */
    protected boolean shouldSetActionableId(NamedArea area) {
        return searchCommon.getActions().hasActions(area);
    }

    /**
     * Sends a result, waiting for the connection to the manager when there is none.
     *
     * @return false when it could not be sent
     */
    protected boolean sendResult(BaseResult res) {
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isPresent() && client.get().sendResult(res)) {
            return true;
        }
        LOG.log(Level.WARNING, "Failed to send result for {0}", res.getFilePath());
        return false;
    }

    @Override
    public void onUnprocessable(UnprocessableFileException ex, String link) {
        LOG.log(Level.INFO, "Cannot read {0}: {1}", new Object[]{ex.getPath(), ex.getReasonString()});
        // A null link is sent as an empty string.
        sendResult(new UnprocessableFileResult(job, matcher.getDeviceName(), ex.getPath(), "", ex.getReasonType(),
                ex.getReasonString(), link == null ? "" : link));
    }

    @Override
    public void onPasswordProtected(String path, String link, String message) {
        LOG.log(Level.INFO, "Password protected {0}", path);
        // A null message or link is sent as an empty string.
        sendResult(new PasswordProtectedResult(job, matcher.getDeviceName(), path, "", message == null ? "" : message,
                link == null ? "" : link));
    }

    /**
     * Has the agent stop the job, keeping its place, once however many pieces lose the
     * connection.
     */
    @Override
    public void onNoCloudConnection(String reason) {
        // Only the first lost connection of this job posts the event. The flag is never reset, so
        // pieces losing it later add nothing.
        if (lostConnectionReported.compareAndSet(false, true)) {
            LOG.log(Level.WARNING, "Job {0} lost its connection: {1}", new Object[]{job.getDisplayName(), reason});
            EventBus.eventBus.post(new LostConnectionEvent(job.getTaskInstanceId(), reason));
        }
    }

    /**
     * Records the failure on the manager's audit log.
     */
    @Override
    public void onServerFiveHundred(String path, String message, NamedArea area) {
        LOG.log(Level.WARNING, "Server error on {0}: {1}", new Object[]{path, message});
        // This does not wait for a connection. Without one, the error is only in the local log.
        Optional<IEndpointClient> client = con.getClient();
        if (client.isPresent()) {
            client.get().logServerError(job.getTaskInstanceId(), matcher.getDeviceName(), path, message, area);
        }
    }
}
