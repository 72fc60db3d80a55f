package com.zenrelix.ascema.core.settings;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's settings.
 *
 * <p><strong>This is a singleton.</strong> Values are kept as plain text in the properties file
 * {@code [working-folder]/agent.properties}, one {@code KEY=value} line each, so an operator can
 * set them by hand before a start (for example {@code SERVER_URL=manager.example.com} or
 * {@code LOCK_TO_MANAGER=false}). A missing key gives the getter's default. Every change is
 * written to the file at once. Secrets are not stored in the clear: cloud credentials are kept in
 * their own encrypted JSON form, and the manager's key is public.
 */
public class SettingsFile {

    private static final Logger LOG = Logger.getLogger(SettingsFile.class.getName());

    public static final String FILENAME = "agent.properties";

    static final String SERVER_URL = "SERVER_URL";
    static final String UUID_KEY = "UUID";
    static final String MESSAGE_SERVER_PORT = "MESSAGE_SERVER_PORT";
    static final String RUNNING_GUARD_PORT = "RUNNING_GUARD_PORT";
    static final String UDP_DISCOVERY_PORT = "UDP_DISCOVERY_PORT";
    static final String TMP = "TMP";
    static final String OCR_ENABLED = "OCR_ENABLED";
    static final String LOG_LEVEL = "LOG_LEVEL";
    static final String DEVICE_TYPE = "DEVICE_TYPE";
    static final String CLOUD_CREDENTIALS = "CLOUD_CREDENTIALS";
    static final String CLOUD_CREDENTIALS_SET = "CLOUD_CREDENTIALS_SET";
    static final String CACHE_SIZE_MB = "CACHE_SIZE_MB";
    static final String PKEY = "PKEY";
    static final String LOCK_TO_MANAGER = "LOCK_TO_MANAGER";
    static final String FOLLOW_NETWORK_SHARES = "FOLLOW_NETWORK_SHARES";
    static final String PRE_CACHE = "PRE_CACHE";
    static final String GOOGLE_API_URL = "GOOGLE_API_URL";
    static final String GOOGLE_LABELS_URL = "GOOGLE_LABELS_URL";
    static final String SERVER_UI_PROTOCOL = "SERVER_UI_PROTOCOL";
    static final String SERVER_UI_HOST = "SERVER_UI_HOST";
    static final String SERVER_UI_PORT = "SERVER_UI_PORT";
    static final String SERVER_UI_ALERT_URL = "SERVER_UI_ALERT_URL";
    static final String MIGRATED_510 = "MIGRATED_510";
    static final String DB_FOLDER = "DB_FOLDER";
    static final String BITBUCKET_CLOUD_API_URL = "BITBUCKET_CLOUD_API_URL";
    static final String O365_LOGIN_URL = "O365_LOGIN_URL";
    static final String O365_GRAPH_URL = "O365_GRAPH_URL";
    static final String CONNECT_APP_URL = "CONNECT_APP_URL";

    /**
     * The manager's default port for the agents' SSL message broker.
     */
    private static final int MESSAGE_SERVER_PORT_DEFAULT = 61618;
    /**
     * The port bound only to stop a second agent from starting on the same machine.
     */
    private static final int RUNNING_GUARD_PORT_DEFAULT = 49225;
    /**
     * The manager's default port for UDP service discovery.
     */
    private static final int UDP_DISCOVERY_PORT_DEFAULT = 49223;
    private static final int CACHE_SIZE_MB_DEFAULT = 500;

    private final Properties props = new Properties();
    private final String propertiesFilePath;

    private static class SingletonHolder {

        public static final SettingsFile INSTANCE = new SettingsFile();
    }

    public static SettingsFile getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A missing file is created; one that cannot be read leaves every setting at its default. A
     * first start (no UUID yet) gives the agent its device id, kept from then on.
     */
    private SettingsFile() {
        propertiesFilePath = WorkingFolder.getWorkingFolder() + File.separator + FILENAME;
        File f = new File(propertiesFilePath);
        try {
            f.createNewFile();
            try (InputStream in = Files.newInputStream(f.toPath())) {
                props.load(in);
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot read settings " + propertiesFilePath, ex);
        }
        if (getUUID().isEmpty()) {
            put(UUID_KEY, UUID.randomUUID().toString());
            LOG.info("First start: set device id");
        }
    }

    private synchronized String get(String key, String defaultValue) {
        return props.getProperty(key, defaultValue).trim();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
    }

    private int getInt(String key, int defaultValue) {
        return Integer.parseInt(get(key, Integer.toString(defaultValue)));
    }

    /**
     * Stores the value (null as empty) and rewrites the whole file.
     */
    private synchronized void put(String key, String value) {
        props.setProperty(key, value == null ? "" : value);
        try (OutputStream out = Files.newOutputStream(new File(propertiesFilePath).toPath())) {
            props.store(out, "Data discovery agent settings");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot write settings " + propertiesFilePath, ex);
        }
    }

    /**
     * The manager's host name or address, the last one the agent registered with (or the one set
     * by hand); empty until then, when the agent looks for a manager on the network.
     */
    public String getServerUrl() {
        return get(SERVER_URL, "");
    }

    public void setServerUrl(String url) {
        put(SERVER_URL, url);
    }

    /**
     * This agent's device id.
     */
    public String getUUID() {
        return get(UUID_KEY, "");
    }

    public int getMessageServerPort() {
        return getInt(MESSAGE_SERVER_PORT, MESSAGE_SERVER_PORT_DEFAULT);
    }

    public int getRunningGuardPort() {
        return getInt(RUNNING_GUARD_PORT, RUNNING_GUARD_PORT_DEFAULT);
    }

    /**
     * The manager's UDP discovery port, where an agent with no server URL broadcasts its request.
     */
    public int getUdpDiscoveryPort() {
        return getInt(UDP_DISCOVERY_PORT, UDP_DISCOVERY_PORT_DEFAULT);
    }

    /**
     * A folder for temporary files instead of the JVM's; empty keeps the JVM's.
     */
    public String getTmp() {
        return get(TMP, "");
    }

    public boolean getOCREnabled() {
        return getBoolean(OCR_ENABLED, false);
    }

    /**
     * One of off, error, warn, info, debug.
     */
    public String getLogLevel() {
        return get(LOG_LEVEL, "info");
    }

    /**
     * Stored by constant name, e.g. DEVICE_TYPE=FILESERVER.
     */
    public DeviceType getDeviceType() {
        return DeviceType.valueOf(get(DEVICE_TYPE, DeviceType.ENDPOINT.name()));
    }

    public void setDeviceType(DeviceType type) {
        put(DEVICE_TYPE, type.name());
    }

    /**
     * The credentials the manager last set for the platform this agent connects to, if any.
     */
    public Optional<CloudCredentials> getCloudCredentials() {
        String json = getCloudCredentialsJson();
        if (json.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(CloudCredentials.fromJSON(json));
    }

    /**
     * The stored credentials in their encrypted JSON form, as sent to the manager when
     * registering; empty when none are set.
     */
    public String getCloudCredentialsJson() {
        return get(CLOUD_CREDENTIALS, "");
    }

    /**
     * Also records when the credentials were set.
     */
    public void setCloudCredentials(CloudCredentials credentials) {
        put(CLOUD_CREDENTIALS, credentials.toJSON());
        put(CLOUD_CREDENTIALS_SET, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
    }

    /**
     * When the credentials were last set, as an ISO local date-time; empty when never.
     */
    public String getDateCloudCrentialsSet() {
        return get(CLOUD_CREDENTIALS_SET, "");
    }

    /**
     * The most disk space the agent's caches may take before the oldest entries are pruned.
     */
    public long getCacheSizeMB() {
        return getInt(CACHE_SIZE_MB, CACHE_SIZE_MB_DEFAULT);
    }

    /**
     * The manager's public key for this device, as the manager sent it; empty until the first
     * registration.
     */
    public String getPKey() {
        return get(PKEY, "");
    }

    public void setPKey(String key) {
        put(PKEY, key);
    }

    /**
     * Whether the agent keeps to the manager whose key it holds, instead of asking the manager
     * it connects to for a key. On by default; LOCK_TO_MANAGER=false lets the agent move to
     * another manager.
     */
    public boolean getLockPKey() {
        return getBoolean(LOCK_TO_MANAGER, true);
    }

    /**
     * Whether searches follow network mounts and shares; set from the manager.
     */
    public boolean getFollowNetworkShares() {
        return getBoolean(FOLLOW_NETWORK_SHARES, false);
    }

    public void setFollowNetworkShares(boolean follow) {
        put(FOLLOW_NETWORK_SHARES, Boolean.toString(follow));
    }

    /**
     * Whether a cloud connector sends the platform's users, groups, spaces and so on to the
     * manager when asked.
     */
    public boolean getPreCache() {
        return getBoolean(PRE_CACHE, true);
    }

    /**
     * Where a Google Workspace agent finds the Directory, Drive, Gmail and Calendar APIs, without a
     * trailing slash or API path.
     */
    public String getGoogleApiUrl() {
        return get(GOOGLE_API_URL, "https://www.googleapis.com");
    }

    /**
     * Where a Google Workspace agent finds the Drive Labels API, without a trailing slash or version.
     */
    public String getGoogleLabelsUrl() {
        return get(GOOGLE_LABELS_URL, "https://drivelabels.googleapis.com");
    }

    /**
     * With its separator, such as "https://".
     */
    public String getServerUIProtocol() {
        return get(SERVER_UI_PROTOCOL, "http://");
    }

    /**
     * The manager's web UI host, or the manager's own address when the manager has not said.
     */
    public String getServerUIHostOrServerUrl() {
        String host = get(SERVER_UI_HOST, "");
        if (host.isEmpty()) {
            return getServerUrl();
        }
        return host;
    }

    public String getServerUIPort() {
        return get(SERVER_UI_PORT, "8080");
    }

    /**
     * This device's report in the manager's UI, relative to the UI root, e.g.
     * "/#/report/individual?id=..."; a link is protocol + host + ":" + port + this.
     */
    public String getServerUIAlertUrl() {
        return get(SERVER_UI_ALERT_URL, "/#/report/individual?id=" + getUUID());
    }

    /**
     * Keeps where the manager's UI is, as the manager last told.
     */
    public void setServerUIDetails(ServerUIDetails details) {
        put(SERVER_UI_PROTOCOL, details.getProtocol());
        put(SERVER_UI_HOST, details.getHost());
        put(SERVER_UI_PORT, details.getPort());
        put(SERVER_UI_ALERT_URL, details.getIndividualReportsUrl());
    }

    /**
     * Whether the caches were cleared for version 5.10.
     */
    public boolean getMigrated510() {
        return getBoolean(MIGRATED_510, false);
    }

    public void setMigrated510(boolean migrated) {
        put(MIGRATED_510, Boolean.toString(migrated));
    }

    /**
     * A folder for the agent's database instead of the one in the working folder; empty when
     * not set.
     */
    public String getDbFolderOverride() {
        return get(DB_FOLDER, "");
    }

    /**
     * Where Bitbucket Cloud's REST API is, e.g. a stand-in's "http://127.0.0.1:8990"; Bitbucket's
     * own when not set.
     */
    public String getBitbucketCloudApiUrl() {
        return get(BITBUCKET_CLOUD_API_URL, "https://api.bitbucket.org");
    }

    /**
     * Where a Microsoft 365 agent signs in (the Microsoft identity platform), without a trailing
     * slash.
     */
    public String getO365LoginUrl() {
        return get(O365_LOGIN_URL, "https://login.microsoftonline.com");
    }

    /**
     * Where a Microsoft 365 agent finds Microsoft Graph, without a trailing slash or version.
     */
    public String getO365GraphUrl() {
        return get(O365_GRAPH_URL, "https://graph.microsoft.com");
    }

    /**
     * Where the Atlassian Connect app answers, e.g. a stand-in's "http://127.0.0.1:8990"; the
     * app's own host when not set.
     */
    public String getConnectAppUrl() {
        return get(CONNECT_APP_URL, "https://connect-app.example");
    }
}
