/*
 * Links the agent to a Microsoft 365 tenant through the credentials stored in the settings file. A
 * monitor not made for testing registers on the event bus, so its three subscribed handlers answer
 * users-and-groups, sensitivity-label and alert events, each reading the stored credentials afresh
 * and opening its own GraphRest. stop unregisters it and sets a flag that keeps handlers still
 * running from replying. testConnection and setConnection are called directly: the first signs in
 * and reports the status to the manager, the second saves credentials.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches the agent's connection to Microsoft 365 and answers the manager's requests about it:
 * credentials set and tested (signing in with the client credentials grant), the tenant's users
 * and groups, its sensitivity labels, and alerts e-mailed through the tenant's mail.
 */
public class O365Monitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(O365Monitor.class.getName());

    private final IServerConnection serverCon;
    private final boolean testOnly;
    /**
     * volatile so a stop set on one thread is seen by a handler already running on another.
     */
    private volatile boolean stop = false;

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public O365Monitor(IServerConnection serverCon, boolean testOnly) {
        this.serverCon = serverCon;
        this.testOnly = testOnly;
        // A test-only monitor is never registered, so it answers no events; stop skips
        // unregistering it for the same reason.
        if (!testOnly) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public MonitorType getType() {
        return MonitorType.O365;
    }

    /**
     * Signs in with the credentials (the stored ones when empty ones are sent) and tells the
     * manager whether it worked.
     */
    @Override
    public boolean testConnection(CloudCredentials credentials) {
        CloudCredentials cc = credentials;
        // An empty set stands for the stored credentials; with none stored there is nothing to
        // test and no status is sent.
        if (cc.areEmptyCredentails()) {
            Optional<CloudCredentials> stored = getCurrentCredentials();
            if (stored.isEmpty()) {
                LOG.warning("no credentials set, and empty credentials sent in test credentials");
                return false;
            }
            cc = stored.get();
        }
        String reason = "";
        boolean ok = false;
        // Incomplete credentials are reported as "No credentials" without calling Graph, but the
        // status is still sent.
        if (!allCredentialsSet(cc)) {
            reason = "No credentials";
        } else {
            try (GraphRest rest = new GraphRest(cc)) {
                rest.signIn();
                ok = true;
            } catch (GraphException ex) {
                LOG.log(Level.INFO, "Microsoft 365 sign in failed: {0}", ex.getMessage());
                reason = ex.getMessage();
            }
        }
        // The status goes out on success and failure alike when a server connection exists;
        // without one only the return value tells.
        Optional<IEndpointClient> client = serverCon.getClient();
        if (client.isPresent()) {
            client.get().send3rdPartyConnectionStatus(
                    new ConnectionStatus(cc.getDisplayName(), cc.getHost(), PlatformSubType.NONE, reason, ok));
        }
        return ok;
    }

    /**
     * Keeps the credentials (an empty secret keeps the stored one); a new tenant empties the
     * caches of the old one's items.
     */
    @Override
    public boolean setConnection(CloudCredentials newCreds) {
        if (newCreds.areEmptyCredentails()) {
            return true;
        }
        Optional<CloudCredentials> existing = getCurrentCredentials();
        String pwd = newCreds.getPwd();
        // A change that sends no secret keeps the stored one, so only the other fields change.
        if (pwd.isEmpty() && existing.isPresent()) {
            pwd = existing.get().getPwd();
        }
        // Rebuilt with the O365 type whatever type was sent, so getCurrentCredentials finds them
        // afterwards.
        CloudCredentials cc = CloudCredentials.createSimple(DeviceType.O365, newCreds.getHost(), newCreds.getUser(), pwd);
        cc.setDisplayName(newCreds.getDisplayName());
        SettingsFile.getInstance().setCloudCredentials(cc);
        // The host is the tenant, so a different host means a new tenant and the Microsoft 365
        // file cache is emptied; a first save, with nothing stored, clears nothing.
        if (existing.isPresent() && !existing.get().getHost().equals(cc.getHost())) {
            LOG.info("Microsoft 365 tenant changed: clearing the caches");
            CacheManager.getInstance().getO365FileCache().clearForTesting();
        }
        return true;
    }

    @Override
    public void stop() {
        stop = true;
        if (!testOnly) {
            EventBus.eventBus.unregister(this);
        }
    }

    /**
     * Sends the tenant's groups and users in one message, a complete set: the manager's
     * {@code /api/o365/userswait} answers with the one message it gets.
     */
    @Subscribe
    void getUsersAndGroups(GetCloudUsersEvent ev) {
        // With precache off the manager gets no reply at all.
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending users and groups - precache is set to false");
            return;
        }
        Optional<CloudCredentials> opt = getCurrentCredentials();
        if (opt.isEmpty() || !allCredentialsSet(opt.get())) {
            LOG.info("no stored credentials in getUsersAndGroups");
            return;
        }
        String tenant = opt.get().getHost();
        try (GraphRest rest = new GraphRest(opt.get())) {
            Set<CloudGroup> groups = new HashSet<>();
            for (JSONObject g : rest.getAll("/groups?$select=id,displayName,mail")) {
                // A group without mail gets "" rather than a missing value; the id is read with
                // getString and must be present.
                groups.add(new CloudGroup(g.optString("displayName"), g.optString("mail", ""), g.getString("id"), tenant));
            }
            Set<CloudUser> users = new HashSet<>();
            for (JSONObject u : rest.getAll("/users?$select=id,displayName,mail,userPrincipalName")) {
                users.add(toCloudUser(u, tenant));
            }
            LOG.log(Level.INFO, "Found {0} users and {1} groups", new Object[]{users.size(), groups.size()});
            Optional<IEndpointClient> client = serverCon.getClient();
            // The listing can take a while, so stop is checked after it; a monitor stopped
            // meanwhile sends nothing.
            if (!stop && client.isPresent()) {
                client.get().setCloudUsers(users, groups, PlatformSubType.NONE, tenant, true, true);
            }
        } catch (GraphException ex) {
            LOG.log(Level.WARNING, "Cannot list Microsoft 365 users and groups: {0}", ex.getMessage());
        }
    }

    /**
     * Graph may leave mail unset, so the user principal name stands in for it; the text "null"
     * counts as unset too.
     */
    static CloudUser toCloudUser(JSONObject u, String tenant) {
        String mail = u.optString("mail", "");
        if (mail.isEmpty() || "null".equals(mail)) {
            mail = u.optString("userPrincipalName", "");
        }
        return new CloudUser(u.optString("displayName"), mail, u.getString("id"), tenant);
    }

    @Subscribe
    void getMipLabels(GetMIPLabelsEvent ev) {
        Optional<CloudCredentials> opt = getCurrentCredentials();
        if (opt.isEmpty() || !allCredentialsSet(opt.get())) {
            LOG.info("no stored credentials in getMipLabels");
            return;
        }
        String tenant = opt.get().getHost();
        try (GraphRest rest = new GraphRest(opt.get())) {
            List<MIPLabel> labels = new ArrayList<>();
            for (JSONObject l : rest.getAll("/security/informationProtection/sensitivityLabels")) {
                // Missing flags default to active and appliable, and to no protection.
                labels.add(new MIPLabel(tenant, l.getString("id"), l.optString("name"), l.optString("description"),
                        l.optString("color"), l.optString("tooltip"), l.optBoolean("isActive", true),
                        l.optBoolean("isAppliable", true), l.optBoolean("hasProtection", false)));
            }
            LOG.log(Level.INFO, "Found {0} sensitivity labels", labels.size());
            Optional<IEndpointClient> client = serverCon.getClient();
            // An empty label list is not sent.
            if (!stop && client.isPresent() && !labels.isEmpty()) {
                client.get().sendMipLabels(labels, tenant);
            }
        } catch (GraphException ex) {
            LOG.log(Level.WARNING, "Cannot list Microsoft 365 sensitivity labels: {0}", ex.getMessage());
        }
    }

    /**
     * An alert that carries Microsoft 365 mail settings is mailed from the configured mailbox to
     * each user alerted, copied to the cc address.
     */
    @Subscribe
    void sendAlert(AlertEvent ev) {
        CloudEmailAlertConfig config = ev.getCloudConfig();
        // Alerts without Microsoft 365 mail settings or a sender are left alone here.
        if (config == null || Strings.isNullOrEmpty(config.getFromEmail())) {
            return;
        }
        Optional<CloudCredentials> opt = getCurrentCredentials();
        if (opt.isEmpty() || !allCredentialsSet(opt.get())) {
            LOG.info("no stored credentials to send an alert");
            return;
        }
        JSONArray to = new JSONArray();
        // Users without an e-mail are skipped; if that leaves no recipient and no cc address,
        // nothing is sent.
        for (CloudUser u : config.getUsers()) {
            if (!Strings.isNullOrEmpty(u.getEmail())) {
                to.put(recipient(u.getEmail()));
            }
        }
        JSONArray cc = new JSONArray();
        if (!Strings.isNullOrEmpty(config.getCcEmail())) {
            cc.put(recipient(config.getCcEmail()));
        }
        if (to.isEmpty() && cc.isEmpty()) {
            return;
        }
        JSONObject message = new JSONObject()
                .put("subject", ev.getAlertMsg().getTitle())
                .put("body", new JSONObject().put("contentType", "HTML").put("content", ev.getAlertMsg().getBody()))
                .put("toRecipients", to)
                .put("ccRecipients", cc);
        try (GraphRest rest = new GraphRest(opt.get())) {
            // Sent as the configured from mailbox and kept in its sent items.
            rest.post("/users/" + config.getFromEmail() + "/sendMail",
                    new JSONObject().put("message", message).put("saveToSentItems", true));
            LOG.log(Level.INFO, "Alert mailed from {0}", config.getFromEmail());
        } catch (GraphException ex) {
            LOG.log(Level.WARNING, "Cannot mail the alert: {0}", ex.getMessage());
        }
    }

    private static JSONObject recipient(String email) {
        // The recipient shape Graph's sendMail expects: an emailAddress object holding the
        // address.
        return new JSONObject().put("emailAddress", new JSONObject().put("address", email));
    }

    private static boolean allCredentialsSet(CloudCredentials cc) {
        // All three strings must be non-empty and the type O365; credentials of another platform
        // never pass.
        return !Strings.isNullOrEmpty(cc.getUser()) && !Strings.isNullOrEmpty(cc.getPwd())
                && !Strings.isNullOrEmpty(cc.getHost()) && DeviceType.O365.equals(cc.getType());
    }

    /**
     * The stored credentials, when they are for Microsoft 365.
     */
    public static Optional<CloudCredentials> getCurrentCredentials() {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        // Credentials stored for another platform read as none.
        if (opt.isPresent() && DeviceType.O365.equals(opt.get().getType())) {
            return opt;
        }
        return Optional.empty();
    }
}
