/*
 * Keeps the manager's settings as encrypted values in a properties file in the working folder, and
 * exposes them through typed getter and setter pairs. The constructor builds a Jasypt
 * password-based encryptor and loads the file, creating it if absent. It then runs firstTimeInit,
 * which seeds or refreshes some values from the ini file and generates identifiers. Setting
 * getters call get, which serves decrypted values from an in-memory cache or decrypts from the
 * loaded Properties; a missing key raises SettingNotFoundException, which each getter turns into
 * its own default. Setters call put, which updates the cache and Properties together and rewrites
 * the whole file straight away.
 */
package com.zenrelix.ascema.managercore.settings;

import com.zenrelix.ascema.managercore.BrandingStrings;
import com.zenrelix.ascema.managercore.auditlog.AuditLogFormat;
import com.zenrelix.ascema.managercore.domain.ManagerRole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Stores any kind of manager setting or property value required to run.
 *
 * <p><strong>This is a singleton.</strong> <p>Abstracts settings file and
 * encryption.
 *
 * <p>Values are stored in "xxxx=value" format in simple
 * <tt>[working-folder]/epserverconfig.txt</tt> properties file. Values are
 * encrypted before being written.
 */
public class SettingsFile {

    /**
     * Checked signal that a key is in neither the cache nor the loaded properties; get throws it,
     * and each typed getter catches it to return that setting's default.
     */
    public static class SettingNotFoundException extends Exception {

        private static final long serialVersionUID = 1L;

        public SettingNotFoundException(String message) {
            super(message);
        }
    }

    private static final Logger LOG
            = Logger.getLogger(SettingsFile.class.getName());

    /**
     * Stored through put like any other key, so the timestamp is encrypted in the file too.
     */
    private final String LAST_LOADED_KEY = "lastLoaded";

    /**
     * Has no zone or offset, so it holds local wall-clock time; getLastLoaded parses with the same
     * pattern putLastLoaded formats with, and the two must stay identical.
     */
    private final DateTimeFormatter lastModifiedFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Shared by enc and dec; its password is set in the constructor before firstTimeInit makes the
     * first get or put.
     */
    private final StandardPBEStringEncryptor encryptor;

    /**
     * Holds values exactly as they appear on disk, that is encrypted; put adds encrypted values
     * here before saving, and get decrypts on read.
     */
    private Properties props;

    /**
     * Fixed once in the constructor; every put truncates and rewrites this one file with the full
     * property set.
     */
    private final String propertiesFilePath;

    /**
     * Fallback for getDeferredActionAttempts when DEFACTATT has never been stored.
     */
    private final int deferredActionMaxAttempts = 3;

    /**
     * Port fallbacks returned by the matching getters when nothing is stored, and also exposed
     * unchanged by getJmdnsDefault and the other default getters.
     */
    private final int jmdnsDefault = 49222;
    private final int udpPortDefault = 49223;
    private final int msPortDefault = 61618;
    private final int masterSlaveDefault = 61617;
    /**
     * These two also seed firstTimeInit, which stores them on first run unless the ini file
     * supplies other values.
     */
    private final int liquibaseTimeout = 15;
    private final int maxDbPool = 32;

    /**
     * Relative fragments returned by the report URL getters until a URL has been stored under the
     * matching key.
     */
    private final String INDIVIDUAL_REPORTS_URL = "#/report/individual";
    private final String O365_INDIVIDUAL_REPORTS_URL = "#/report/o365individual";
    private final String ATLASSIAN_INDIVIDUAL_REPORTS_URL
            = "#/report/atlassianindividual";
    private final String GOOGLE_INDIVIDUAL_REPORTS_URL
            = "#/report/googleindividual";

    /**
     * Decrypted values keyed by setting key, filled by get on first read and by put on every
     * write; nothing removes entries, so each key is decrypted at most once per run and edits made
     * to the file on disk after start-up are not seen.
     */
    private final Map<String, String> cache = new HashMap<>();

    /**
     * Holder idiom: the JVM initialises this nested class, and so runs the constructor, only on
     * the first getInstance call, and exactly once.
     */
    private static class SingletonHolder {

        public static final SettingsFile INSTANCE = new SettingsFile();
    }

    public static SettingsFile getInstance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * Order matters here: the encryptor needs its password before firstTimeInit calls get and put,
     * and the properties must be loaded before firstTimeInit looks for the UUID.
     */
    private SettingsFile() {

        encryptor = new org.jasypt.encryption.pbe.StandardPBEStringEncryptor();
        // The password is a fixed prefix plus the ASCEMA_PW system property, or a fixed fallback
        // when that property is unset; starting with a different value means values written
        // earlier no longer decrypt.
        String pw = System.getProperty("ASCEMA_PW");
        if (null == pw) {
            pw = "##GeneralPersistence##";
        }
        encryptor.setPassword("HCPreammble" + pw);

        String workingFolder = WorkingFolder.getWorkingFolder();

        // The file name is fixed; only the folder comes from WorkingFolder.
        propertiesFilePath = workingFolder + File.separator
                + "epserverconfig.txt";

        props = new Properties();
        // load the properties file from the working folder, creating it if absent
        InputStream fis = null;
        try {
            File f = new File(propertiesFilePath);
            // Creates an empty file only when none exists and simply returns false otherwise, so a
            // first run loads an empty set and a later run loads the saved values.
            f.createNewFile();
            fis = Files.newInputStream(f.toPath());
            props.load(fis);
        } catch (IOException ex) {
            // A load failure is only logged; props keeps whatever was read, and if no U key was
            // loaded, firstTimeInit then treats the start as a first run.
            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.SEVERE, null, ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingsFile.class.getName())
                            .log(Level.SEVERE, null, ex);
                }
            }
        }
        // Runs on every start, not only the first, because it also checks whether the ini file has
        // changed since the last start.
        firstTimeInit();
    }

    /**
     * An empty UUID marks a first run. In that case the ini values, or the built-in defaults, are
     * stored outright. Otherwise the ini file is applied again only when its modification time is
     * later than the stored lastLoaded time. Either way lastLoaded is set to now, and the UUID and
     * KFS secret are generated if they are missing.
     */
    private void firstTimeInit() {
        String workingfolder = WorkingFolder.getWorkingFolder();
        // Settings from ini files migrated across
        String pathToIni = workingfolder + File.separator
                + WorkingFolder.INIFILENAME;
        // getUUID returns an empty string only when key U is absent, because it is set from a
        // random UUID below.
        if (this.getUUID().isEmpty()) {
            LOG.info("First time init");
            // Check the ini file for uiport, liquibasetimeout, dbpoolmax, smtp-from
            // alert email subject
            // Set defaults if none or error
            int uiport = 8080;
            int liquibase = liquibaseTimeout;
            int db = maxDbPool;
            String smtpFrom = "";

            String lspStr = "";
            try {
                // If the ini cannot be read, the IOException skips the remaining lookups, and the
                // values gathered so far, or the defaults, are still stored below.
                IniFile file = new IniFile(pathToIni);

                // The current default is passed as the lookup fallback, and the empty check leaves
                // it in place otherwise; for example, a missing uiport keeps 8080.
                lspStr = file.getString("server",
                        "uiport", Integer.toString(uiport));
                if (lspStr != null && !lspStr.isEmpty()) {
                    uiport = Integer.parseInt(lspStr);
                }

                lspStr = file.getString("server",
                        "smtpfrom", "");
                if (lspStr != null && !lspStr.isEmpty()) {
                    smtpFrom = lspStr;
                }

                lspStr = file.getString("server",
                        "liquibasetimeout", Integer.toString(liquibase));
                if (lspStr != null && !lspStr.isEmpty()) {
                    liquibase = Integer.parseInt(lspStr);
                }

                lspStr = file.getString("server",
                        "dbpoolmax", Integer.toString(db));
                if (lspStr != null && !lspStr.isEmpty()) {
                    db = Integer.parseInt(lspStr);
                }

                lspStr = file.getString("server",
                        "alertsubject", "");
                if (lspStr != null && !lspStr.isEmpty()) {
                    // Unlike the other values, the subject is stored only when the ini has one;
                    // otherwise nothing is written and getDefaultAlertSubject keeps returning its
                    // built-in default.
                    setDefaultAlertSubject(lspStr);
                }
            } catch (IOException ex) {
                Logger.getLogger(SettingsFile.class.getName())
                        .log(Level.WARNING, ex.getLocalizedMessage());
            }

            // All four are written even when the ini file is missing, so later starts read stored
            // values instead of getter defaults; the SMTP override is stored even when it is an
            // empty string.
            setUIPort(uiport);
            setSMTPAlertFromOverride(smtpFrom);
            setLiquibaseTimeout(liquibase);
            setMaxDbConnections(db);
            // No last loaded: this is first launch,
            // just use local date time
            LocalDateTime now = LocalDateTime.now();
            // Records this first start, so a later start can tell whether the ini file has been
            // edited since.
            putLastLoaded(now);

            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.INFO, "UIPort: {0}", uiport);
            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.INFO, "Liquibase Timout: {0}", liquibase);
            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.INFO, "DB Connection Pool Max Size: {0}", db);
            LOG.log(Level.INFO, "alert email subject:  {0}",
                    getDefaultAlertSubject());
            if (!smtpFrom.isEmpty()) {
                Logger.getLogger(SettingsFile.class.getName())
                        .log(Level.INFO, "SMTP-From Override: {0}", smtpFrom);
            }
        } else {
            // Get the last time properties was loaded
            LocalDateTime lastLoaded = this.getLastLoaded();
            // If the lastmodified on the ini is newer - check the
            // values we expect to have migrated over
            LocalDateTime iniFileLastModified
                    = getLastModified(Paths.get(pathToIni));
            // A null time means the ini file is absent or unreadable, and the refresh is skipped;
            // an ini file saved before the last start is also ignored, even if its values differ
            // from the stored ones.
            if (iniFileLastModified != null
                    && iniFileLastModified.isAfter(lastLoaded)) {
                try {
                    LOG.info("Ini file is newer than last loaded in properties file");
                    // Check the file for expected values
                    int existingUiport = getUIPort();
                    // A read failure here is logged and skips the rest of the refresh, but
                    // lastLoaded is still moved forward below.
                    IniFile file = new IniFile(pathToIni);
                    // The current port is the fallback, so a missing uiport key gives the same
                    // value and nothing is written; only a different number is stored, with a
                    // warning.
                    String lspStr = file.getString("server",
                            "uiport", Integer.toString(existingUiport));
                    if (lspStr != null && !lspStr.isEmpty()) {
                        int uiport = Integer.parseInt(lspStr);
                        if (existingUiport != uiport) {
                            LOG.log(Level.WARNING,
                                    "UI port is {0} but in ini it is {1}, going with the latest ini file version",
                                    new Object[]{existingUiport, uiport});
                            setUIPort(uiport);
                        }
                    }

                    // override setting if set
                    lspStr = file.getString("server",
                            "smtpfrom", "");
                    // The other four keys use an empty fallback, so only keys present in the ini
                    // are applied; those are written even when they equal the stored value.
                    if (lspStr != null && !lspStr.isEmpty()) {
                        setSMTPAlertFromOverride(lspStr);
                        LOG.log(Level.INFO,
                                "override smtp from to be {0}", lspStr);
                    }

                    // override setting if set
                    lspStr = file.getString("server",
                            "liquibasetimeout",
                            "");
                    if (lspStr != null && !lspStr.isEmpty()) {
                        setLiquibaseTimeout(Integer.parseInt(lspStr));
                        LOG.log(Level.INFO,
                                "override liquibase timout to be {0}", lspStr);
                    }

                    // override setting if set
                    lspStr = file.getString("server",
                            "dbpoolmax",
                            "");
                    if (lspStr != null && !lspStr.isEmpty()) {
                        setMaxDbConnections(Integer.parseInt(lspStr));
                        LOG.log(Level.INFO,
                                "override max db pool size to be {0}", lspStr);
                    }

                    // override setting if set
                    lspStr = file.getString("server",
                            "alertsubject", "");
                    if (lspStr != null && !lspStr.isEmpty()) {
                        setDefaultAlertSubject(lspStr);
                        LOG.log(Level.INFO,
                                "override alert email subject to be {0}", lspStr);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(SettingsFile.class.getName())
                            .log(Level.SEVERE, null, ex);
                }
            }
            //Update last loaded
            LocalDateTime now = LocalDateTime.now();
            // Updated on every start whether or not the ini was applied, so an ini value is picked
            // up again only after the file is saved once more.
            putLastLoaded(now);
        }

        // The UUID is set only after the first-run branch has stored its values; because its
        // absence is what marks a first run, a start that stops before this point runs first-time
        // init again.
        if (this.getUUID().isEmpty()) {
            setUUID(UUID.randomUUID().toString());
            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.INFO, "Set uuid");
        }
        // A random secret made once and kept afterwards; it is written only when KFS is missing or
        // stored as an empty string.
        if (this.getKeyFileSec().isEmpty()) {
            setKeyFileSec(UUID.randomUUID().toString());
            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.INFO, "Set KF sec");
        }
    }

    /**
     * Package-private, as is dec; both wrap the one shared encryptor.
     */
    final String enc(String in) {

        return encryptor.encrypt(in);
    }

    final String dec(String in) {

        // Expects text that enc produced with the same password; other text makes Jasypt throw
        // instead of returning a value.
        return encryptor.decrypt(in);
    }

    /**
     * Checks the cache first, so the same plain value that put cached is returned without any
     * decryption.
     */
    String get(String key) throws SettingNotFoundException {

        if (cache.containsKey(key)) {

            return cache.get(key);
        }

        String v = props.getProperty(key);

        // Properties gives null only for a key that is absent; an empty value that was stored is
        // still encrypted and present. For example, after setUIHost("") getUIHost returns ""
        // rather than "localhost".
        if (v != null) {

            String ret = dec(v);
            cache.put(key, ret);

            return ret;
        }

        throw new SettingNotFoundException("no setting for " + key);
    }

    /**
     * put, update in-memory cache, then write the encrypted value to the
     * properties file straight away.
     */
    void put(String key, String value) {

        // The cache changes before the file write, so if the write fails and is only logged, this
        // run still sees the new value while the file keeps the old one.
        cache.put(key, value);

        // Only the encrypted form goes into the Properties object that gets stored.
        props.put(key, enc(value));

        FileOutputStream fos = null;

        try {
            // Opening the stream truncates the file, and store writes every property again, so
            // each setter call costs a full rewrite of the file.
            fos = new FileOutputStream(propertiesFilePath);
            props.store(fos, null);

        } catch (FileNotFoundException ex) {

            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.SEVERE, null, ex);
        } catch (IOException ex) {

            Logger.getLogger(SettingsFile.class.getName())
                    .log(Level.SEVERE, null, ex);
        } finally {

            if (fos != null) {

                try {
                    fos.close();
                } catch (IOException ex) {

                    Logger.getLogger(SettingsFile.class.getName())
                            .log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public int getJMSDNPort() {

        try {
            // The key name differs from the method name; setJMDNSPort writes the same JMDNSP key,
            // so the two stay a pair.
            return Integer.parseInt(get("JMDNSP"));
        } catch (SettingNotFoundException ex) {
            return jmdnsDefault;
        }
    }

    public void setJMDNSPort(int s) {

        put("JMDNSP", Integer.toString(s));
    }

    public int getMasterSlavePort() {

        try {
            return Integer.parseInt(get("MASTERSLAVE"));
        } catch (SettingNotFoundException ex) {
            return masterSlaveDefault;
        }
    }

    public void setMasterSlavePort(int s) {

        put("MASTERSLAVE", Integer.toString(s));
    }

    public int getMessageserverPort() {

        try {
            return Integer.parseInt(get("MSPORT"));
        } catch (SettingNotFoundException ex) {
            return msPortDefault;
        }
    }

    public void setMessageServerPort(int s) {

        put("MSPORT", Integer.toString(s));
    }

    public int getUDPDiscoveryPort() {

        try {
            return Integer.parseInt(get("DP"));
        } catch (SettingNotFoundException ex) {
            return udpPortDefault;
        }
    }

    public void setUDPDiscoveryPort(int s) {

        put("DP", Integer.toString(s));
    }

    /**
     * An empty string here stands for "never generated", and firstTimeInit relies on it both to
     * detect a first run and to create the UUID.
     */
    public String getUUID() {

        try {
            return get("U");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setUUID(String s) {

        put("U", s);
    }

    public String getKeyFileSec() {

        try {
            return get("KFS");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setKeyFileSec(String s) {

        put("KFS", s);
    }

    /**
     * The default includes the "://" separator, so a stored protocol is expected in the same form.
     */
    public String getUIProtocol() {

        try {
            return get("UIPROT");
        } catch (SettingNotFoundException ex) {
            return "http://";
        }
    }

    public void setUIProtocol(String s) {

        put("UIPROT", s);
    }

    public String getUIHost() {

        try {
            return get("UIHOST");
        } catch (SettingNotFoundException ex) {
            return "localhost";
        }
    }

    public void setUIHost(String s) {

        put("UIHOST", s);
    }

    public int getUIPort() {

        try {
            return Integer.parseInt(get("UI"));
        } catch (SettingNotFoundException ex) {
            return 8080;
        }
    }

    public void setUIPort(int s) {

        put("UI", Integer.toString(s));
    }

    public int getUISSLPort() {

        try {
            return Integer.parseInt(get("UISSLPORT"));
        } catch (SettingNotFoundException ex) {
            return 443;
        }
    }

    public void setUISSLPort(int s) {

        put("UISSLPORT", Integer.toString(s));
    }

    public void setProxyChanged(boolean enabled) {

        put("PROXYSET", Boolean.toString(enabled));
    }

    public boolean getProxyChanged() {

        try {
            String store = get("PROXYSET");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    /**
     * With no proxy port stored, this follows the current UI port, so a later setUIPort also
     * changes what this returns.
     */
    public int getProxyUIPort() {

        try {
            return Integer.parseInt(get("PUIP"));
        } catch (SettingNotFoundException ex) {
            return getUIPort();
        }
    }

    public void setProxyUIPort(int s) {

        put("PUIP", Integer.toString(s));
    }

    public String getDefaultAlertBody() {

        try {
            return get("DAB");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDefaultAlertBody(String s) {

        put("DAB", s);
    }

    public String getDefaultAlertTitle() {

        try {
            return get("DAS");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDefaultAlertTitle(String s) {

        put("DAS", s);
    }

    public String getPolicyTextString() {

        try {
            return get("PTS");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setPolicyTextString(String s) {

        put("PTS", s);
    }

    public String getPolicyURL() {

        try {
            return get("PURL");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setPolicyURL(String s) {

        put("PURL", s);
    }

    public String getIndividualReportsUrl() {

        try {
            return get("ALERTURL");
        } catch (SettingNotFoundException ex) {
            return INDIVIDUAL_REPORTS_URL;
        }
    }

    public void setIndividualReportsUrl(String s) {

        put("ALERTURL", s);
    }

    public String getO365ReportsUrl() {

        try {
            return get("O365ALERTURL");
        } catch (SettingNotFoundException ex) {
            return O365_INDIVIDUAL_REPORTS_URL;
        }
    }

    public void setO365ReportsUrl(String s) {

        put("O365ALERTURL", s);
    }

    public String getGoogleReportsUrl() {

        try {
            return get("GOOGLEALERTURL");
        } catch (SettingNotFoundException ex) {
            return GOOGLE_INDIVIDUAL_REPORTS_URL;
        }
    }

    public void setGoogleReportsUrl(String s) {

        put("GOOGLEALERTURL", s);
    }

    public String getAtlassianReportsUrl() {

        try {
            return get("ATLASSIANALERTURL");
        } catch (SettingNotFoundException ex) {
            return ATLASSIAN_INDIVIDUAL_REPORTS_URL;
        }
    }

    public void setAtlassianReportsUrl(String s) {

        put("ATLASSIANALERTURL", s);
    }

    public void setAllowConnectionsByDefault(boolean enabled) {

        put("EA", Boolean.toString(enabled));
    }

    /**
     * The caller supplies the default, so an unset EA can read differently depending on the call
     * site.
     */
    public boolean getAllowConnectionsByDefault(boolean defaultvalue) {

        try {
            String store = get("EA");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return defaultvalue;
        }
    }

    /**
     * Stored as the role's display name and read back through ManagerRole.fromString, so the round
     * trip works only while those two agree; STANDALONE is used when no role is stored.
     */
    public ManagerRole getManagerRole() {

        try {
            return ManagerRole.fromString(get("MANAGERROLE"));
        } catch (SettingNotFoundException ex) {
            return ManagerRole.STANDALONE;
        }
    }

    public void setManagerRole(ManagerRole mr) {

        put("MANAGERROLE", mr.getDisplayName());
    }

    public void setMasterHost(String s) {

        put("MASTERHOST", s);
    }

    public String getMasterHost() {

        try {
            return get("MASTERHOST");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setManagerName(String s) {

        put("SERVERLOCATION", s);
    }

    public String getManagerName() {

        try {
            return get("SERVERLOCATION");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    /**
     * These return the built-in constants whatever is stored, unlike the port getters above.
     */
    public int getJmdnsDefault() {

        return jmdnsDefault;
    }

    public int getUdpPortDefault() {

        return udpPortDefault;
    }

    public int getMsPortDefault() {

        return msPortDefault;
    }

    public int getMasterSlaveDefault() {

        return masterSlaveDefault;
    }

    public int getLiquibaseTimeout() {

        try {
            return Integer.parseInt(get("LBTO"));
        } catch (SettingNotFoundException ex) {
            return liquibaseTimeout;
        }
    }

    public void setLiquibaseTimeout(int s) {

        put("LBTO", Integer.toString(s));
    }

    public int getMaxDbConnections() {

        try {
            return Integer.parseInt(get("MDBC"));
        } catch (SettingNotFoundException ex) {
            return maxDbPool;
        }
    }

    public void setMaxDbConnections(int s) {

        put("MDBC", Integer.toString(s));
    }

    public void setPrimaryIsMainUI(boolean enabled) {

        put("PMUI", Boolean.toString(enabled));
    }

    public boolean getPrimaryIsMainUI() {

        try {
            String store = get("PMUI");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public void setAuditIndividualMatches(boolean enabled) {

        put("AUDIT_MATCHES", Boolean.toString(enabled));
    }

    public boolean getAuditIndividualMatches() {

        try {
            String store = get("AUDIT_MATCHES");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // Auditing of individual matches is on unless it has been switched off explicitly.
            return true;
        }
    }

    public void setSplunkUseSSL(boolean enabled) {

        put("SPLUNK_SSL", Boolean.toString(enabled));
    }

    public boolean getSplunkUseSSL() {

        try {
            String store = get("SPLUNK_SSL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public void setSplunkHost(String s) {

        put("SPLUNK_HOST", s);
    }

    public String getSplunkHost() {

        try {
            return get("SPLUNK_HOST");
        } catch (SettingNotFoundException ex) {
            return "localhost";
        }
    }

    public void setUseSplunkTcp(boolean enabled) {

        put("USE_SPLUNK", Boolean.toString(enabled));
    }

    public boolean getUseSplunkTcp() {

        try {
            String store = get("USE_SPLUNK");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public int getSplunkPort() {

        try {
            return Integer.parseInt(get("SPLUNK_PORT"));
        } catch (SettingNotFoundException ex) {
            return 1500;
        }
    }

    public void setSplunkPort(int s) {

        put("SPLUNK_PORT", Integer.toString(s));
    }

    public AuditLogFormat getAuditLogFormat() {

        try {
            // Stored as the enum constant's name(), so renaming a constant makes valueOf throw
            // IllegalArgumentException for files that hold the old name.
            return AuditLogFormat.valueOf(get("AUDIT_FORMAT"));
        } catch (SettingNotFoundException ex) {
            return AuditLogFormat.SPLUNK;
        }
    }

    public void setAuditLogFormat(AuditLogFormat s) {

        put("AUDIT_FORMAT", s.name());
    }

    public String getSMTPHost() {

        try {
            return get("SMTPHOST");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPHost(String s) {

        put("SMTPHOST", s);
    }

    public int getSMTPPort() {

        try {
            return Integer.parseInt(get("SMTP_PORT"));
        } catch (SettingNotFoundException ex) {
            // Zero is returned when no SMTP port has been stored.
            return 0;
        }
    }

    public void setSMTPPort(int s) {

        put("SMTP_PORT", Integer.toString(s));
    }

    public String getSMTPUser() {

        try {
            return get("SMTP_USER");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPUSer(String s) {

        put("SMTP_USER", s);
    }

    public String getSMTPAlertFrom() {
        try {
            return get("SMTP_AFROM");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPAlertFrom(String s) {
        put("SMTP_AFROM", s);
    }

    /**
     * firstTimeInit writes this on a first run, as an empty string when the ini has no smtpfrom,
     * and on a later run whenever a newer ini has a non-empty value.
     */
    public String getSMTPAlertFromOverride() {
        try {
            return get("SMTP_AFROM_O");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPAlertFromOverride(String s) {
        put("SMTP_AFROM_O", s);
    }

    public String getSMTPAlertCC() {
        try {
            return get("SMTP_ACC");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPAlertCC(String s) {
        put("SMTP_ACC", s);
    }

    public String getSMTPPwd() {

        try {
            return get("SMTP_PWD");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setSMTPPwd(String s) {

        put("SMTP_PWD", s);
    }

    public void setUseSMPTSSL(boolean enabled) {
        put("SMTP_SSL", Boolean.toString(enabled));
    }

    /**
     * TLS and STARTTLS both default to on when they have not been stored.
     */
    public boolean getUseSMTPSSL() {
        try {
            String store = get("SMTP_SSL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // default is true
            return true;
        }
    }

    public void setUseSMPTStartSSL(boolean enabled) {
        put("SMTP_STARTSSL", Boolean.toString(enabled));
    }

    public boolean getUseSMTPStartSSL() {
        try {
            String store = get("SMTP_STARTSSL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // default is true
            return true;
        }
    }

    public String getSMTPProt() {

        try {
            return get("SMTP_PROTOCOL");
        } catch (SettingNotFoundException ex) {
            return "smtp";
        }
    }

    public void setSMTPProt(String s) {

        put("SMTP_PROTOCOL", s);
    }

    public void setAlertByPopup(boolean enabled) {

        put("ALERT_POP", Boolean.toString(enabled));
    }

    /**
     * Popup alerts default to on, while the email, Office 365 and Gmail alert flags below default
     * to off.
     */
    public boolean getAlertByPopup() {

        try {
            String store = get("ALERT_POP");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // default is true
            return true;
        }
    }

    public void setAlertByEmail(boolean enabled) {

        put("ALERT_BYEMAIL", Boolean.toString(enabled));
    }

    public boolean getAlertByEmail() {

        try {
            String store = get("ALERT_BYEMAIL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public void setAlertByO365Email(boolean enabled) {

        put("ALERT_BYO365EMAIL", Boolean.toString(enabled));
    }

    public boolean getAlertByO365Email() {

        try {
            String store = get("ALERT_BYO365EMAIL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public String getO365AlertFrom() {
        try {
            return get("O365_AFROM");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setO365AlertFrom(String s) {
        put("O365_AFROM", s);
    }

    // Office 365
    public String getO365AlertCC() {
        try {
            return get("O365_ACC");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setO365AlertCC(String s) {
        put("O365_ACC", s);
    }

    /**
     * The default is built from BrandingStrings.PRODUCT_NAME plus " Alert", for example "Foo
     * Alert" when that name is Foo; it is stored only if set or read from the ini.
     */
    public String getDefaultAlertSubject() {
        try {
            return get("ALERT_SUBJ");
        } catch (SettingNotFoundException ex) {
            return BrandingStrings.PRODUCT_NAME + " Alert";
        }
    }

    public void setDefaultAlertSubject(String s) {
        put("ALERT_SUBJ", s);
    }

    public void setAlertByGmail(boolean enabled) {
        put("ALERT_BYGMAIL", Boolean.toString(enabled));
    }

    public boolean getAlertByGmail() {
        try {
            String store = get("ALERT_BYGMAIL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public String getGmailAlertCC() {
        try {
            return get("GMAIL_ACC");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setGmailAlertCC(String s) {
        put("GMAIL_ACC", s);
    }

    public void setContinueToAlert(boolean enabled) {

        put("ALERT_CONT", Boolean.toString(enabled));
    }

    /**
     * Continuing to alert is on by default.
     */
    public boolean getContinueToAlert() {

        try {
            String store = get("ALERT_CONT");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {

            return true;
        }
    }

    public String getDataRepository() {

        try {
            return get("DATA_REPO");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDataRepository(String s) {

        put("DATA_REPO", s);
    }

    public String getCompanyName() {

        try {
            return get("COMPANAME");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setCompanyName(String s) {

        put("COMPANAME", s);
    }

    public String getDbUrl() {

        try {
            return get("DBURL");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDbUrl(String s) {

        put("DBURL", s);
    }

    public String getDbUser() {

        try {
            return get("DBUSER");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDbUser(String s) {

        put("DBUSER", s);
    }

    /**
     * Stored through put like every other value, so the file holds it only in encrypted form.
     */
    public String getDbPass() {

        try {
            return get("DBPASS");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDbPass(String s) {

        put("DBPASS", s);
    }

    public String getDbClass() {

        try {
            return get("DBCLASS");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setDbClass(String s) {

        put("DBCLASS", s);
    }

    public String getUISSLKeyPwd() {

        try {
            return get("UISKP");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setUISSL(boolean enabled) {

        put("USE_UISSL", Boolean.toString(enabled));
    }

    public boolean getUISSL() {

        try {
            String store = get("USE_UISSL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    // UICSRF
    public void setUICSRF(boolean enabled) {
        put("USE_UICSRF", Boolean.toString(enabled));
    }

    public boolean getUICSRF() {
        try {
            String store = get("USE_UICSRF");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public void setUISSLKeyPwd(String s) {

        put("UISKP", s);
    }

    public String getUISSLKeyStorePwd() {

        try {
            return get("UISKSP");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setUISSLKeyStorePwd(String s) {

        put("UISKSP", s);
    }

    /**
     * When no alias has been stored, "cert" is the default.
     */
    public String getUISSLKeyStoreAlias() {

        try {
            return get("UISKSAL");
        } catch (SettingNotFoundException ex) {
            return "cert";
        }
    }

    public void setUISSLKeyStoreAlias(String s) {

        put("UISKSAL", s);
    }

    public void setLDAPEnabled(boolean enabled) {

        put("USE_LDAP", Boolean.toString(enabled));
    }

    /**
     * LDAP counts as enabled until it has been stored as false.
     */
    public boolean getLDAPEnabled() {

        try {
            String store = get("USE_LDAP");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // Default is ldap enabled
            return true;
        }
    }
    
    public void setLDAPEnabledForIndividualReports(boolean enabled) {
        put("USE_LDAP_IR", Boolean.toString(enabled));
    }

    public boolean getLDAPEnabledForIndividualReports() {
        try {
            String store = get("USE_LDAP_IR");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }
    
    public void setIgnoreLDAPFailureForIndividualReports(boolean enabled) {
        put("IGN_LDAP_IR_FAIL", Boolean.toString(enabled));
    }

    /**
     * Defaults to true, while LDAP use for individual reports itself defaults to false.
     */
    public boolean getIgnoreLDAPFailureForIndividualReports() {
        try {
            String store = get("IGN_LDAP_IR_FAIL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return true;
        }
    }

    public String getLDAPPrimaryUrl() {

        try {
            return get("ADURL");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPPrimaryUrl(String s) {

        put("ADURL", s);
    }

    public String getLDAPSecondaryUrl() {

        try {
            return get("ADSURL");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPSecondaryUrl(String s) {

        put("ADSURL", s);
    }

    public String getLDAPDomainPrimary() {

        try {
            return get("ADDOM");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPDomainPrimary(String s) {

        put("ADDOM", s);
    }

    public String getLDAPDomainSecondary() {

        try {
            return get("ADDOMSEC");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPDomainSecondary(String s) {

        put("ADDOMSEC", s);
    }

    public String getLDAPUserDnPattern() {

        try {
            return get("ADUDNP");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPUserDnPattern(String s) {

        put("ADUDNP", s);
    }

    public String getLDAPGroupAttribute() {

        try {
            return get("ADGATTR");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPGroupAttribute(String s) {

        put("ADGATTR", s);
    }

    public void setLDAPAllowSelfSigned(boolean enabled) {

        put("LDAPSSIGN", Boolean.toString(enabled));
    }

    public boolean getLDAPAllowSelfSigned() {

        try {
            String store = get("LDAPSSIGN");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    public String getLDAPAuditGroups() {

        try {
            return get("LDAPAUDITG");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPAuditGroups(String s) {

        put("LDAPAUDITG", s);
    }

    public String getLDAPAdminGroups() {

        try {
            return get("LDAPADMING");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPAdminGroups(String s) {

        put("LDAPADMING", s);
    }

    public String getLDAPBasicGroups() {

        try {
            return get("LDAPBASICG");
        } catch (SettingNotFoundException ex) {
            return "";
        }
    }

    public void setLDAPBasicGroups(String s) {

        put("LDAPBASICG", s);
    }

    public void setLDAPDisableLocalUsers(boolean enabled) {
        put("LDAPDISABLELOCAL", Boolean.toString(enabled));
    }

    public boolean getLDAPDisableLocalUsers() {
        try {
            String store = get("LDAPDISABLELOCAL");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    /**
     * Takes a boxed Long, so a null argument throws NullPointerException before anything is cached
     * or written.
     */
    public void setLDAPLastSaved(Long milliseconds) {
        put("LDAPLASS", milliseconds.toString());
    }

    /**
     * Zero stands for "never saved".
     */
    public long getLDAPLastSaved() {
        try {
            String store = get("LDAPLASS");
            return Long.parseLong(store);
        } catch (SettingNotFoundException ex) {
            return 0L;
        }
    }

    /**
     * Boolean.valueOf gives true only for "true", ignoring case; any other stored text reads as
     * false, and an unset key reads as true.
     */
    public Boolean getAllowedContentReason() {

        try {
            String s = get("ALLOWCONT");
            return Boolean.valueOf(s);
        } catch (SettingNotFoundException ex) {

            return true;
        }
    }

    public void setAllowedContentReason(Boolean b) {

        // A null argument throws NullPointerException here, before put is reached.
        put("ALLOWCONT", b.toString());
    }

    public int getDeferredActionAttempts() {
        try {
            return Integer.parseInt(get("DEFACTATT"));
        } catch (SettingNotFoundException ex) {
            return this.deferredActionMaxAttempts;
        }
    }

    public void setDeferredActionAttempts(int s) {
        put("DEFACTATT", Integer.toString(s));
    }

    /**
     * Read the same way as getAllowedContentReason, and also defaults to true when unset.
     */
    public Boolean getDBIgnoreDirty() {
        try {
            String s = get("DBIG");
            return Boolean.valueOf(s);
        } catch (SettingNotFoundException ex) {
            return true;
        }
    }

    public void setDBIgnoreDirty(Boolean b) {

        put("DBIG", b.toString());
    }

    public void setKBaseEnabled(boolean enabled) {

        put("USE_KBASE", Boolean.toString(enabled));
    }

    public boolean getKBaseEnabled() {

        try {
            String store = get("USE_KBASE");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            // Default for keyword base is true
            return true;
        }
    }

    /**
     * Read back by getMigrated512, which is false until this flag has been stored.
     */
    public void setMigrated512(boolean enabled) {

        put("M_512", Boolean.toString(enabled));
    }

    public boolean getMigrated512() {
        try {
            String store = get("M_512");
            return Boolean.parseBoolean(store);
        } catch (SettingNotFoundException ex) {
            return false;
        }
    }

    /**
     * Get the date time the properties file was last loaded
     * @return LocalDateTime containing the last date time the properties file was last loaded
     */
    private LocalDateTime getLastLoaded() {
        // Goes through get, so after putLastLoaded during this run the cached plain string is
        // parsed again.
        try {
            final String lastLoadedFromProps = this.get(LAST_LOADED_KEY);

            return LocalDateTime.parse(lastLoadedFromProps, lastModifiedFormat);
        } catch (SettingNotFoundException ex) {
            // return local date time if properties file was just created,
            // and update props file with now
            final LocalDateTime now = LocalDateTime.now();
            // With no stored value, now is written and returned; the caller then compares the ini
            // time against this moment, so an existing ini file counts as newer only if its
            // modification time is later than now.
            this.putLastLoaded(now);
            return now;
        }
    }

    /**
     * Update the properties file with the date time the properties file was last loaded
     * @param lastLoaded LocalDateTime containing the last date time the properties file was loaded
     */
    private void putLastLoaded(final LocalDateTime lastLoaded) {
        // The pattern keeps milliseconds and drops any finer digits, so a time read back can be
        // slightly earlier than the one stored.
        final String lastLoadedString = lastModifiedFormat.format(lastLoaded);
        Logger.getLogger(SettingsFile.class.getName())
                .log(Level.INFO, "Setting lastLoaded to {0}", lastLoaded);
        this.put(LAST_LOADED_KEY, lastLoadedString);
    }

    /**
     * Check file system to get the date time the specified file was last modified
     * @param iniFile Path to the file whose last modified time is required
     * @return LocalDateTime containing date time of last modification of the specified file,
     * or null if the file does not exist or cannot be read
     */
    private LocalDateTime getLastModified(final Path iniFile) {
        // Stays null when the file is missing or its time cannot be read, and the caller's null
        // check then skips the ini refresh.
        LocalDateTime lastModified = null;
        if (Files.exists(iniFile)) {
            try {
                final long lastModifiedFromFile = Files.getLastModifiedTime(iniFile).toMillis();
                // Converted in the system default zone to match the zone-less wall-clock time used
                // for lastLoaded; if the system zone changes between starts, the comparison shifts
                // by the zone difference.
                lastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModifiedFromFile), ZoneId.systemDefault());
            } catch (IOException ex) {
                Logger.getLogger(SettingsFile.class.getName())
                        .log(Level.WARNING, "No ini file {0}", ex.getLocalizedMessage());
            }
        }
        return lastModified;
    }
}
