/*
 * Links the agent to Google Workspace through GoogleRest, using credentials kept in SettingsFile.
 * testConnection and setConnection check credentials and report a ConnectionStatus to the manager.
 * Unless the instance was made test-only, it is registered on the event bus, and three handlers
 * run there: they send the domain's users and groups, send its Drive labels, and mail alerts. Each
 * handler first loads the stored Google credentials and returns quietly when they are missing or
 * incomplete. The volatile stop flag, set by stop, keeps the two list handlers from sending
 * replies after shutdown.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetGoogleDriveLabelsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Watches the agent's connection to Google Workspace: tests and sets the credentials (the
 * service account signs in on behalf of the administrator) and answers the manager's requests for
 * the domain's users, groups and Drive labels; mails alerts through Gmail.
 */
public class GoogleMonitor implements ICloudMonitor {

    private static final Logger LOG = Logger.getLogger(GoogleMonitor.class.getName());

    private final IServerConnection serverCon;
    private final boolean testOnly;
    /**
     * Volatile so a handler running on another thread sees the value that stop set.
     */
    private volatile boolean stop = false;

    /**
     * @param testOnly made only to test credentials, not to watch the connection
     */
    public GoogleMonitor(IServerConnection serverCon, boolean testOnly) {
        this.serverCon = serverCon;
        this.testOnly = testOnly;
        // A test-only instance never receives events; stop skips the unregister to match.
        if (!testOnly) {
            EventBus.eventBus.register(this);
        }
    }

    @Override
    public MonitorType getType() {
        return MonitorType.GOOGLE;
    }

    @Override
    public boolean testConnection(CloudCredentials credentials) {
        CloudCredentials cc = credentials;
        // Empty credentials mean "test what is stored". If nothing is stored, false is returned
        // and no status is sent.
        if (cc.areEmptyCredentails()) {
            Optional<CloudCredentials> stored = getCurrentGoogleCredentials();
            if (stored.isEmpty()) {
                LOG.warning("no credentials set, and empty credentials sent in test credentials");
                return false;
            }
            cc = stored.get();
        }
        String reason = "";
        boolean ok = false;
        // Incomplete credentials are not sent to Google; the status reports "No credentials" with
        // ok false.
        if (!allCredentialsSet(cc)) {
            reason = "No credentials";
        } else {
            try {
                new GoogleRest(cc).checkConnection();
                ok = true;
            } catch (GoogleException ex) {
                LOG.log(Level.INFO, "Google connection test failed: {0}", ex.getMessage());
                reason = ex.getMessage();
            }
        }
        Optional<IEndpointClient> client = serverCon.getClient();
        if (client.isPresent()) {
            client.get().send3rdPartyConnectionStatus(new ConnectionStatus(Strings.nullToEmpty(cc.getDisplayName()), cc.getHost(),
                    PlatformSubType.NONE, reason, ok));
        }
        return ok;
    }

    /**
     * Keeps the credentials (an empty administrator or key keeps the stored one) and tests them.
     */
    @Override
    public boolean setConnection(CloudCredentials newCreds) {
        // Empty credentials are refused without touching the stored ones.
        if (newCreds.areEmptyCredentails()) {
            return false;
        }
        Optional<CloudCredentials> existing = getCurrentGoogleCredentials();
        String admin = newCreds.getPwd();
        String key = newCreds.getPwd2();
        // getPwd holds the administrator and getPwd2 the key. A blank field keeps the stored
        // value, so sending only a new domain keeps the old administrator and key.
        if (existing.isPresent()) {
            admin = Strings.isNullOrEmpty(admin) ? existing.get().getPwd() : admin;
            key = Strings.isNullOrEmpty(key) ? existing.get().getPwd2() : key;
        }
        CloudCredentials cc = CloudCredentials.createForGoogle(newCreds.getHost(), newCreds.getUser(), admin, key);
        cc.setDisplayName(newCreds.getDisplayName());
        // The credentials are stored before the test, so they stay stored even when the test
        // fails.
        SettingsFile.getInstance().setCloudCredentials(cc);
        LOG.log(Level.INFO, "Set google credentials for {0}", cc.getHost());
        return testConnection(cc);
    }

    @Override
    public void stop() {
        // After the flag is set, any list reply still in progress is built but not sent.
        if (!testOnly) {
            EventBus.eventBus.unregister(this);
        }
        stop = true;
    }

    /**
     * Sends the groups, then the users, in one go: the manager replaces the domain's users and
     * groups with them.
     */
    @Subscribe
    void getUsersAndGroups(GetCloudUsersEvent ev) {
        // With precache off, the manager gets no reply at all.
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending users and groups - precache is set to false");
            return;
        }
        Optional<CloudCredentials> opt = getCurrentGoogleCredentials();
        if (opt.isEmpty() || !allCredentialsSet(opt.get())) {
            LOG.info("no stored credentials in getUsersAndGroups");
            return;
        }
        CloudCredentials cc = opt.get();
        try {
            GoogleRest rest = new GoogleRest(cc);
            Set<CloudGroup> groups = new HashSet<>();
            // A group with no name is listed under its email.
            for (JSONObject g : rest.getGroups()) {
                groups.add(new CloudGroup(g.optString("name", g.optString("email")), g.optString("email"),
                        g.optString("id"), cc.getHost()));
            }
            Set<CloudUser> users = new HashSet<>();
            for (JSONObject u : rest.getUsers()) {
                JSONObject name = u.optJSONObject("name");
                // A user's display name falls back to the primary email when the name object or
                // its fullName is missing.
                String display = name == null ? u.optString("primaryEmail") : name.optString("fullName", u.optString("primaryEmail"));
                users.add(new CloudUser(display, u.optString("primaryEmail"), u.optString("id"), cc.getHost()));
            }
            LOG.log(Level.INFO, "Found {0} users and {1} groups", new Object[]{users.size(), groups.size()});
            Optional<IEndpointClient> client = serverCon.getClient();
            if (!stop && client.isPresent()) {
                client.get().setCloudUsers(users, groups, PlatformSubType.NONE, cc.getHost(), true, true);
            }
        } catch (GoogleException ex) {
            // The doubled apostrophe is needed because parameters run the text through
            // MessageFormat, where a single quote starts quoted text.
            LOG.log(Level.WARNING, "Can''t list the users and groups of {0}: {1}", new Object[]{cc.getHost(), ex.getMessage()});
        }
    }

    @Subscribe
    void getDriveLabels(GetGoogleDriveLabelsEvent ev) {
        if (!SettingsFile.getInstance().getPreCache()) {
            LOG.info("Not sending drive labels - precache is set to false");
            return;
        }
        Optional<CloudCredentials> opt = getCurrentGoogleCredentials();
        if (opt.isEmpty() || !allCredentialsSet(opt.get())) {
            LOG.info("no stored credentials in getDriveLabels");
            return;
        }
        sendGoogleLabels(opt.get());
    }

    private void sendGoogleLabels(CloudCredentials cc) {
        List<GoogleDriveLabel> labels = new ArrayList<>();
        try {
            for (JSONObject l : new GoogleRest(cc).getDriveLabels()) {
                JSONObject props = l.optJSONObject("properties");
                // A label's title comes from properties.title, falling back to the label's name.
                String title = props == null ? l.optString("name") : props.optString("title", l.optString("name"));
                labels.add(new GoogleDriveLabel(l.optString("id"), title, cc.getHost()));
            }
        } catch (GoogleException ex) {
            LOG.log(Level.WARNING, "Can''t list the drive labels of {0}: {1}", new Object[]{cc.getHost(), ex.getMessage()});
            // On failure no labels are sent, not even those read before the error.
            return;
        }
        Collections.sort(labels);
        LOG.log(Level.INFO, "found {0} drive labels", labels.size());
        Optional<IEndpointClient> client = serverCon.getClient();
        if (!stop && client.isPresent()) {
            client.get().sendGoogleLabels(labels, cc.getHost());
        }
    }

    /**
     * Mails an alert that carries Gmail settings to its users (and the copy address) through
     * Gmail, sent as the administrator's account.
     */
    @Subscribe
    void sendAlert(AlertEvent ev) {
        CloudEmailAlertConfig config = ev.getCloudConfig();
        Optional<CloudCredentials> opt = getCurrentGoogleCredentials();
        // Alerts without cloud email settings, or sent while no complete Google credentials are
        // stored, are ignored.
        if (config == null || opt.isEmpty() || !allCredentialsSet(opt.get())) {
            return;
        }
        List<String> to = new ArrayList<>();
        for (CloudUser u : config.getUsers()) {
            if (!Strings.isNullOrEmpty(u.getEmail())) {
                to.add(u.getEmail());
            }
        }
        String cc = Strings.nullToEmpty(config.getCcEmail());
        // Users without an email are skipped. With no recipient left and no copy address, nothing
        // is mailed.
        if (to.isEmpty() && cc.isEmpty()) {
            return;
        }
        // The sender is the administrator account held in getPwd.
        String from = opt.get().getPwd();
        StringBuilder m = new StringBuilder();
        // The message is an RFC 5322 text with CRLF line ends. The subject is a UTF-8 encoded word
        // in base64, so non-ASCII titles survive. The body uses the MIME encoder, which wraps
        // base64 at 76 characters. A null title or body is sent as empty.
        m.append("From: ").append(from).append("\r\n");
        if (!to.isEmpty()) {
            m.append("To: ").append(String.join(", ", to)).append("\r\n");
        }
        if (!cc.isEmpty()) {
            m.append("Cc: ").append(cc).append("\r\n");
        }
        m.append("Subject: =?UTF-8?B?").append(Base64.getEncoder().encodeToString(
                Strings.nullToEmpty(ev.getAlertMsg().getTitle()).getBytes(StandardCharsets.UTF_8))).append("?=\r\n");
        m.append("MIME-Version: 1.0\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n");
        m.append(Base64.getMimeEncoder().encodeToString(Strings.nullToEmpty(ev.getAlertMsg().getBody())
                .getBytes(StandardCharsets.UTF_8))).append("\r\n");
        try {
            new GoogleRest(opt.get()).sendMessage(from, m.toString().getBytes(StandardCharsets.UTF_8));
            LOG.log(Level.INFO, "Alert mailed from {0}", from);
        } catch (GoogleException ex) {
            LOG.log(Level.WARNING, "Cannot mail the alert: {0}", ex.getMessage());
        }
    }

    /**
     * Domain, service account, administrator and key all given.
     */
    static boolean allCredentialsSet(CloudCredentials cc) {
        // The type check matters as well: complete credentials of another platform do not count.
        return !Strings.isNullOrEmpty(cc.getHost()) && !Strings.isNullOrEmpty(cc.getUser())
                && !Strings.isNullOrEmpty(cc.getPwd()) && !Strings.isNullOrEmpty(cc.getPwd2())
                && DeviceType.GOOGLE.equals(cc.getType());
    }

    /**
     * The stored credentials when they are Google's.
     */
    public static Optional<CloudCredentials> getCurrentGoogleCredentials() {
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        // Stored credentials of any other type read as none, so callers see no Google setup.
        if (opt.isPresent() && DeviceType.GOOGLE.equals(opt.get().getType())) {
            return opt;
        }
        return Optional.empty();
    }
}
