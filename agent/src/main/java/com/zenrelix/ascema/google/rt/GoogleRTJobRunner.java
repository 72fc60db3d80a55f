package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.google.jobrunner.GoogleMonitor;
import com.zenrelix.ascema.google.jobrunner.GoogleSearchJobRunner;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The real time protection job runner of a Google Workspace agent: for all or the chosen users it
 * polls, every ten seconds, the Drive changes each user sees (when the configuration searches
 * Drive) and the messages added to each mailbox (Gmail history, when it searches mail), and
 * matches each changed file and new message as a search does, sending what matches as real time
 * results. It starts from what is there when it starts.
 */
public class GoogleRTJobRunner extends GoogleSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(GoogleRTJobRunner.class.getName());

    /**
     * A fixed delay counts from the end of one poll, so polls never overlap. The first poll comes
     * 10 seconds after the start.
     */
    static final long POLL_SECONDS = 10;

    /**
     * One thread polls. The token maps are filled in run() before scheduling, and afterwards only
     * this thread touches them.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
    /** Per user, where the Drive changes and the Gmail history go on from. */
    private final Map<String, String[]> driveTokens = new HashMap<>();
    private final Map<String, String[]> historyIds = new HashMap<>();
    private GoogleRest rest;

    public GoogleRTJobRunner(WorkPackage wp, GoogleFileCache cache, ActionsPerformedStore actionsStore, SimpleUndoStore undoStore, GooglePermissionsUndoStore permissionsUndoStore) {
        super(wp, ((RTCommand) wp.job().command()).getConfig().getCommon(),
                ((RTCommand) wp.job().command()).getConfig().getGoogle(), cache, CacheManager.getInstance().getGMail());
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = GoogleMonitor.getCurrentGoogleCredentials();
        if (creds.isEmpty() || config == null) {
            notifyFailed(null, "No Google Workspace credentials set");
            return;
        }
        try {
            rest = new GoogleRest(creds.get());
            // Start points are taken now, so nothing that existed before the job started is ever
            // matched.
            for (String user : chosenUsers(rest, config).keySet()) {
                if (config.isSearchDrives()) {
                    driveTokens.put(user, new String[]{rest.getStartPageToken(user)});
                }
                if (config.isSearchMail()) {
                    historyIds.put(user, new String[]{rest.getHistoryId(user)});
                }
            }
        } catch (GoogleException ex) {
            LOG.log(Level.WARNING, "Real time job {0} can''t start: {1}", new Object[]{job.getDisplayName(), ex.getMessage()});
            notifyFailed(null, ex.getMessage());
            return;
        }
        poller.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Matches what changed since the last poll; a user whose changes can't be read now is tried
     * again at the next.
     */
    void poll() {
        for (Map.Entry<String, String[]> e : driveTokens.entrySet()) {
            if (isStopped()) {
                return;
            }
            try {
                // next starts as the current token, so a run that yields no new one keeps polling
                // from the same place.
                String[] next = {e.getValue()[0]};
                for (JSONObject c : rest.getChanges(e.getKey(), e.getValue()[0], next)) {
                    JSONObject f = c.optJSONObject("file");
                    // Removed or trashed files, unwanted types, and files for which owner()
                    // doesn't name this user are skipped.
                    if (!c.optBoolean("removed") && f != null && !f.optBoolean("trashed") && wanted(f.optString("mimeType"))
                            && e.getKey().equals(owner(f, e.getKey()))) {
                        handleDriveFile(rest, f, e.getKey());
                    }
                }
                // The token moves on only after every change was handled. A failure leaves it, so
                // the same changes come again at the next poll.
                e.getValue()[0] = next[0];
            } catch (GoogleException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Drive changes of {0}: {1}", new Object[]{e.getKey(), ex.getMessage()});
            }
        }
        for (Map.Entry<String, String[]> e : historyIds.entrySet()) {
            if (isStopped()) {
                return;
            }
            try {
                String[] next = {e.getValue()[0]};
                for (String id : rest.getAddedMessages(e.getKey(), e.getValue()[0], next)) {
                    handleMessage(rest, e.getKey(), id);
                }
                e.getValue()[0] = next[0];
            } catch (GoogleException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Gmail history of {0}: {1}", new Object[]{e.getKey(), ex.getMessage()});
            }
        }
    }

    @Override
    public void stopJob(StopReason reason, String info) {
        // shutdownNow interrupts a running poll. GoogleRest turns the interrupt into a
        // GoogleException.
        poller.shutdownNow();
        super.stopJob(reason, info);
    }
}
