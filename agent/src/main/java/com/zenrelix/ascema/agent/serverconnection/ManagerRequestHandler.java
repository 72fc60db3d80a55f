package com.zenrelix.ascema.agent.serverconnection;

import com.zenrelix.ascema.agent.LoggingProperties;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.FollowNetworkSharesEvent;
import com.zenrelix.ascema.core.events.InstalledSyncFoldersChangedEvent;
import com.zenrelix.ascema.core.events.SendLogEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.deviceinfo.AgentDiagnostics;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the manager's requests about the agent itself: it sends the agent's log when asked,
 * and keeps the manager's choice of whether searches follow network shares in the agent's
 * settings, from where the next search reads it and the next registration reports it. While
 * connected it also sends the manager its live diagnostics every half minute, and the device's
 * sync folders whenever they change.
 */
public class ManagerRequestHandler {

    private static final Logger LOG = Logger.getLogger(ManagerRequestHandler.class.getName());

    private static final long DIAGNOSTICS_PERIOD_S = 30;

    private final IServerConnection serverConnection;

    public ManagerRequestHandler(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Each call registers this handler on the bus and starts another diagnostics thread.
     */
    public void init() {
        EventBus.eventBus.register(this);
        // A daemon thread, so this schedule never keeps the JVM running; the executor is not shut
        // down here.
        ScheduledExecutorService diagnostics = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "live diagnostics");
            t.setDaemon(true);
            return t;
        });
        // The first send is 5 seconds after init, then 30 seconds after each send ends, for
        // example at 5 s, then about 35 s. getClient may ping first, and with no client the round
        // is skipped.
        diagnostics.scheduleWithFixedDelay(() -> serverConnection.getClient()
                .ifPresent(c -> c.sendLiveAgentDiagnostics(AgentDiagnostics.getLiveData())),
                5, DIAGNOSTICS_PERIOD_S, TimeUnit.SECONDS);
    }

    /**
     * Sends the whole log file; an unreadable file is sent as the reason it could not be read,
     * so the administrator waiting for it learns why.
     */
    @Subscribe
    public void onSendLog(SendLogEvent ev) {
        String log;
        try {
            // The whole file is read into memory and decoded as UTF-8.
            log = new String(Files.readAllBytes(Path.of(LoggingProperties.getLogFilePath())), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot read the log {0}", ex.getMessage());
            log = "Cannot read the agent log: " + ex.getMessage();
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        // With no client the log is dropped, not kept for later.
        if (client.isPresent()) {
            LOG.info("Send log to the manager");
            client.get().sendLog(log);
        }
    }

    /**
     * A change of the sync products found on this device; while not connected the next
     * registration sends them.
     */
    @Subscribe
    public void onInstalledSyncFoldersChanged(InstalledSyncFoldersChangedEvent ev) {
        // The event's folders are copied into a new list before sending.
        serverConnection.getClient().ifPresent(c -> c.updateDeviceCapabilities(new ArrayList<>(ev.getSyncFolders())));
    }

    @Subscribe
    public void onFollowNetworkShares(FollowNetworkSharesEvent ev) {
        LOG.log(Level.INFO, "Follow network shares {0}", ev.isFollow());
        SettingsFile.getInstance().setFollowNetworkShares(ev.isFollow());
    }
}
