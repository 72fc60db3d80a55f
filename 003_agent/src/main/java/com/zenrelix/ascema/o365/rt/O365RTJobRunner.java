package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.BaseRTSearchJobRunner;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.o365.jobrunner.O365Monitor;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.google.common.eventbus.Subscribe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The real time protection job runner of a Microsoft 365 agent: polls the OneDrive change feed
 * (the delta query) of all or the chosen users every few seconds and matches each file that
 * changed, sending what matches. Changes the agent's own actions make are not matched again.
 * Other areas have no change feed polled yet.
 */
public class O365RTJobRunner extends BaseRTSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(O365RTJobRunner.class.getName());
    /**
     * How long the poller waits between two looks at the change feeds.
     */
    static final long POLL_MS = 5000;

    private final O365FileCache cache;
    private final O365SearchConfiguration config;
    private final ExtensionMatcher extensionMatcher;
    /**
     * Items an action is changing, left alone by the next poll.
     */
    private final Set<String> changing = ConcurrentHashMap.newKeySet();

    public O365RTJobRunner(WorkPackage wp, O365FileCache cache, ActionsPerformedStore actionsStore, O365PermissionUndoStore permissionsUndoStore) {
        super(wp);
        this.cache = cache;
        this.config = searchConfig.getO365();
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = O365Monitor.getCurrentCredentials();
        if (creds.isEmpty()) {
            notifyFailed(null, "No Microsoft 365 credentials set");
            return;
        }
        if (!config.isSearchDrives()) {
            LOG.warning("Real time protection watches OneDrive only; nothing to watch");
        }
        EventBus.eventBus.register(this);
        try {
            runRTThread(new DrivePoller(creds.get()));
            waitForCompletion();
        } finally {
            EventBus.eventBus.unregister(this);
        }
        notifyDone(null);
    }

    @Subscribe
    void onActionChanging(ActionChangingEvent ev) {
        changing.add(ev.getItemId());
    }

    /**
     * Follows each chosen user's drive delta from now on.
     */
    private class DrivePoller implements IRTMonitorThread {

        private final CloudCredentials credentials;
        private volatile boolean stopped = false;

        DrivePoller(CloudCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void stop(StopReason reason, String info) {
            stopped = true;
        }

        @Override
        public void run() {
            try (GraphRest rest = new GraphRest(credentials)) {
                Map<String, String[]> driveToLinkAndOwner = new LinkedHashMap<>();
                if (config.isSearchDrives()) {
                    for (JSONObject user : O365SearchJobRunner.chosenUsers(rest, config).values()) {
                        try {
                            String driveId = rest.get("/users/" + user.getString("id") + "/drive").getString("id");
                            // what is there now is not a change: start from the end of the feed
                            JSONObject last = rest.forEachPage("/drives/" + driveId + "/root/delta", page -> {
                            });
                            driveToLinkAndOwner.put(driveId, new String[] {last.getString("@odata.deltaLink"),
                                O365SearchJobRunner.email(user)});
                        } catch (GraphException ex) {
                            if (ex.isNoConnection()) {
                                throw ex;
                            }
                            LOG.log(Level.INFO, "No drive watched for {0}: {1}", new Object[]{user.optString("id"), ex.getMessage()});
                        }
                    }
                }
                while (!stopped && !isStopped()) {
                    Thread.sleep(POLL_MS);
                    for (Map.Entry<String, String[]> e : driveToLinkAndOwner.entrySet()) {
                        String[] linkAndOwner = e.getValue();
                        JSONObject last = rest.forEachPage(linkAndOwner[0], page -> {
                            JSONArray value = page.getJSONArray("value");
                            for (int i = 0; i < value.length() && !stopped; i++) {
                                changed(rest, e.getKey(), value.getJSONObject(i), linkAndOwner[1]);
                            }
                        });
                        linkAndOwner[0] = last.optString("@odata.deltaLink", linkAndOwner[0]);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (GraphException ex) {
                LOG.log(Level.WARNING, "Real time protection of Microsoft 365 stopped: {0}", ex.getMessage());
                if (ex.isNoConnection()) {
                    onNoCloudConnection(ex.getMessage());
                }
            }
        }

        private void changed(GraphRest rest, String driveId, JSONObject item, String owner) {
            if (!item.has("file") || item.has("deleted") || changing.remove(item.getString("id"))) {
                return;
            }
            try {
                Optional<O365FileInfo> fi = O365SearchJobRunner.driveFileInfo(rest, cache, driveId, item, owner,
                        owner + "/OneDrive", extensionMatcher, O365RTJobRunner.this);
                if (fi.isEmpty()) {
                    return;
                }
                NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE);
                boolean setId = shouldSetActionableId(area);
                for (SearchResult res : getMatchesForRt(fi.get(), area, owner,
                        !fi.get().hasContent() || !fi.get().supportedMimeType(extensionMatcher))) {
                    if (setId) {
                        res.setActionableId(item.getString("id"));
                    }
                    sendResult(res);
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Cannot check {0}: {1}", new Object[]{item.optString("name"), ex.getMessage()});
            }
        }
    }
}
