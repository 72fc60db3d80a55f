package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerevents.SyncFoldersEvent;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * How an agent finds the manager and what it tells it about the device: an agent given no
 * manager finds it on the network, and an agent reports its device's sync folders once
 * registered.
 */
class AgentLinkJobsTest extends AgentTestBase {

    /** The sync folders the manager received, by device. */
    public static final class SyncFolderReports {
        /**
         * Keeps each device's latest report. The bus delivers on its own thread while the test
         * thread reads, hence the concurrent map.
         */
        final Map<String, List<SyncFolder>> byDevice = new ConcurrentHashMap<>();

        @Subscribe
        public void onSyncFolders(SyncFoldersEvent ev) {
            byDevice.put(ev.getDeviceId(), ev.getFolders());
        }
    }

    @Test
    void anAgentWithNoServerUrlFindsTheManagerOnTheNetworkAndRegisters() throws Exception {
        String id = UUID.randomUUID().toString();
        Path wf = Files.createTempDirectory("ascema-agent-test");
        // The manager's discovery port, taken from its settings so the agent broadcasts where the
        // manager listens.
        int udpPort = JsonParser.parseString(get("/api/admin/settings/portInfo", token).body()).getAsJsonObject()
                .get("udpPort").getAsInt();
        // no SERVER_URL: the agent broadcasts to the manager's discovery port (and asks mDNS)
        Process p = startAgent(wf, "MESSAGE_SERVER_PORT=" + messageServerPort + "\nUDP_DISCOVERY_PORT=" + udpPort
                + "\nRUNNING_GUARD_PORT=" + freePort() + "\nUUID=" + id + "\n");
        try {
            awaitConnected(id);
            Properties props = new Properties();
            props.load(new StringReader(Files.readString(wf.resolve("agent.properties"))));
            // the manager it found is kept as the last one it registered with
            assertFalse(props.getProperty("SERVER_URL", "").isEmpty(), props.toString());
        } finally {
            stop(p);
            get("/api/devices/delete/" + id, token);
        }
    }

    @Test
    void anAgentReportsItsSyncFoldersOnceRegisteredAndTheDeviceShowsThem() throws Exception {
        SyncFolderReports reports = new SyncFolderReports();
        // Registered before the agent starts so its first report is not missed. It is unregistered
        // in finally.
        MessageBus.getBus().register(reports);
        String id = UUID.randomUUID().toString();
        Process p = startAgent(id);
        try {
            awaitConnected(id);
            // Any reported list is accepted, even an empty one. Only null means not reported yet.
            List<SyncFolder> reported = await("the agent's sync folders", 30, () -> reports.byDevice.get(id), l -> true);
            JsonArray expected = new JsonArray();
            reported.forEach(sf -> expected.add(sf.getDisplayName()));
            // what this machine has: none unless a sync product (e.g. /usr/bin/dropbox) is installed
            JsonObject d = await("the device to show them", 30, () -> device(id),
                    o -> expected.equals(o.get("syncFolders")));
            assertEquals(expected, d.get("syncFolders"));
        } finally {
            MessageBus.getBus().unregister(reports);
            stop(p);
            get("/api/devices/delete/" + id, token);
        }
    }
}
