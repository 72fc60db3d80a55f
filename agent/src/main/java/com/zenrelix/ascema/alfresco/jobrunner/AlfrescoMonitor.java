/*
 * Checks Alfresco credentials and reports the outcome to the manager, and answers the manager's
 * aspect and path requests that reach it over the shared event bus. A check is one request for the
 * current user, turned into a reason string that is empty on success and sent as a connection
 * status when a client is connected. setConnection stores the credentials in the settings before
 * testing them; the event handlers read the stored credentials on each request. An instance made
 * with testOnly set never registers for events, and its stop leaves the bus alone.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.events.CheckPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAspectsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.Aspect;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Watches the agent's connection to Alfresco: tests and keeps the credentials, and answers the
 * manager's requests for the repository's aspects and whether a path exists in it.
 */
public class AlfrescoMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(AlfrescoMonitor.class.getName());

    /**
     * Statuses and answers go through this connection's client; when it has none, nothing is sent.
     */
    private final IServerConnection serverCon;
    private final boolean testOnly;

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public AlfrescoMonitor(IServerConnection serverCon, boolean testOnly) {
        this.serverCon = serverCon;
        this.testOnly = testOnly;
        // Only a watching instance registers, so a test-only one never answers aspect or path
        // requests.
        if (!testOnly && EventBus.eventBus != null) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public MonitorType getType() {
        return MonitorType.ALFRESCO;
    }

    /**
     * The reason the credentials fail, empty when they work.
     */
    static String check(CloudCredentials credentials) {
        // Empty credentials are rejected before any request is made.
        if (credentials.areEmptyCredentails()) {
            return "No Alfresco credentials";
        }
        try {
            // Fetching the current user shows both that the host is reachable and that the login
            // works.
            new AlfrescoRest(credentials).getMe();
            return "";
        } catch (AlfrescoRest.AlfrescoException ex) {
            // HTTP 401 becomes a readable reason; other status errors keep their own message.
            return ex.getStatus() == 401 ? "Wrong user or password" : ex.getMessage();
        } catch (IOException ex) {
            // Other IO errors, such as a host that cannot be reached, give the host and the
            // exception.
            return "Cannot reach " + credentials.getHost() + ": " + ex;
        }
    }

    private void sendStatus(CloudCredentials credentials, String reason) {
        Optional<IEndpointClient> client = serverCon.getClient();
        if (client.isPresent()) {
            // The success flag follows from the reason: true exactly when it is empty.
            client.get().send3rdPartyConnectionStatus(new ConnectionStatus(credentials.getDisplayName(),
                    credentials.getHost(), PlatformSubType.NONE, reason, reason.isEmpty()));
        }
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        String reason = check(credentials);
        LOG.log(Level.INFO, "Alfresco {0}: {1}", new Object[] {credentials.getHost(),
            reason.isEmpty() ? "connected" : reason});
        sendStatus(credentials, reason);
        return reason.isEmpty();
    }

    @Override
    public boolean setConnection(CloudCredentials credentials) {
        // The credentials are saved even when the test that follows fails.
        SettingsFile.getInstance().setCloudCredentials(credentials);
        return testConnection(credentials);
    }

    @Override
    public void stop() {
        if (!testOnly && EventBus.eventBus != null) {
            try {
                // unregister throws IllegalArgumentException for an object that is not registered;
                // ignoring it lets stop be called more than once.
                EventBus.eventBus.unregister(this);
            } catch (IllegalArgumentException notRegistered) {
                // never registered
            }
        }
    }

    private static Optional<CloudCredentials> credentials() {
        return SettingsFile.getInstance().getCloudCredentials();
    }

    /**
     * The repository's aspects as a tree: each below the aspect it extends (its parentId), those
     * whose parent is no aspect at the roots.
     */
    static AspectTree aspectTree(String host, List<JSONObject> aspects) {
        AspectTree tree = new AspectTree(host);
        // Two passes: the first makes a node for every aspect, so the second finds a parent even
        // when it is listed after its child.
        Map<String, AspectTree.Node> byId = new HashMap<>();
        for (JSONObject a : aspects) {
            String id = a.getString("id");
            // The title falls back to the id and the description to empty when absent.
            byId.put(id, new AspectTree.Node(new Aspect(id, a.optString("title", id), a.optString("description", ""))));
        }
        for (JSONObject a : aspects) {
            AspectTree.Node parent = byId.get(a.optString("parentId", ""));
            AspectTree.Node node = byId.get(a.getString("id"));
            // A missing parentId, one not in the list, or one naming the aspect itself puts the
            // aspect at a root. For example cm:a with no parent and cm:b with parentId cm:a give
            // one root, cm:a, with cm:b below it.
            if (parent != null && parent != node) {
                parent.getChildren().add(node);
            } else {
                tree.getRoots().add(node);
            }
        }
        return tree;
    }

    @Subscribe
    void onGetAspects(GetAspectsEvent ev) {
        Optional<CloudCredentials> cc = credentials();
        Optional<IEndpointClient> client = serverCon.getClient();
        // Without credentials or a connected client the request gets no answer.
        if (cc.isEmpty() || client.isEmpty()) {
            return;
        }
        try {
            AspectTree tree = aspectTree(cc.get().getHost(), new AlfrescoRest(cc.get()).getAspects());
            client.get().sendAlfrescoAspects(tree, cc.get().getHost());
        } catch (IOException | RuntimeException ex) {
            // Failures are only logged; the manager gets no reply.
            LOG.log(Level.WARNING, "Cannot read the aspects of " + cc.get().getHost(), ex);
        }
    }

    @Subscribe
    void onCheckPath(CheckPathEvent ev) {
        Optional<CloudCredentials> cc = credentials();
        Optional<IEndpointClient> client = serverCon.getClient();
        // Without a client nothing can be sent; without credentials the answer is a failure with a
        // reason.
        if (client.isEmpty()) {
            return;
        }
        if (cc.isEmpty()) {
            client.get().sendAlfrescoPathStatus(false, "No Alfresco credentials", ev.getPath());
            return;
        }
        try {
            Optional<JSONObject> node = new AlfrescoRest(cc.get()).getNodeByPath(ev.getPath());
            // Any node found at the path counts as present, whether folder or document.
            client.get().sendAlfrescoPathStatus(node.isPresent(), node.isPresent() ? "" : "Path not found",
                    ev.getPath());
        } catch (IOException | RuntimeException ex) {
            // An error answers as not present, carrying the error's message.
            client.get().sendAlfrescoPathStatus(false, ex.getMessage(), ev.getPath());
        }
    }
}
