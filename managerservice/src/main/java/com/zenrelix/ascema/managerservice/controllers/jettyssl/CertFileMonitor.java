package com.zenrelix.ascema.managerservice.controllers.jettyssl;

import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remembers the files the UI's SSL keystore was built from, when they were given as paths (a
 * private key with its certificate files, or a keystore), with the time each was last changed.
 * When one of them has changed since, as when a certificate is renewed in place,
 * {@link #checkForNewer()} builds the UI keystore again from the same paths, so the next start
 * of the web server uses the new certificate.
 * <br>
 * The record is kept in a file in the working folder, because the check is made when the web
 * server starts, after a restart of the manager. Uploaded files are not monitored.
 */
public class CertFileMonitor {

    private static final Logger LOG = Logger.getLogger(CertFileMonitor.class.getName());
    /**
     * The record lives in the working folder under this name. Every setter overwrites it and
     * clearAll deletes it.
     */
    private static final String RECORD_FILE = "uisslmonitor.txt";

    private static final String KEY = "key";
    private static final String CERTS = "certs";
    private static final String CERTS2 = "certs2";
    private static final String KEYSTORE = "keystore";
    /**
     * Each path is stored under its own key and its time under that key plus this suffix, as in
     * "certs" and "certs.modified".
     */
    private static final String MODIFIED = ".modified";

    private final JettySSL jettySSL;

    public CertFileMonitor(JettySSL jettySSL) {
        this.jettySSL = jettySSL;
    }

    /**
     * Monitors a private key file and up to two certificate files; replaces whatever was
     * monitored before.
     */
    public synchronized void setCertFilesToMonitor(String keyFile, Optional<String> certsFile, Optional<String> certsFile2) {
        Properties record = new Properties();
        add(record, KEY, keyFile);
        certsFile.ifPresent(f -> add(record, CERTS, f));
        certsFile2.ifPresent(f -> add(record, CERTS2, f));
        save(record);
    }

    /**
     * Monitors a keystore file; replaces whatever was monitored before.
     */
    public synchronized void setKeyStoreToMonitor(String keystoreFile) {
        Properties record = new Properties();
        add(record, KEYSTORE, keystoreFile);
        save(record);
    }

    /**
     * Monitors nothing any more.
     */
    public synchronized void clearAll() {
        File f = recordFile();
        // A missing file already means nothing is monitored. If the delete fails, the old record
        // stays and is still checked at the next start.
        if (f.exists() && !f.delete()) {
            LOG.log(Level.WARNING, "Could not delete {0}", f);
        }
    }

    /**
     * Builds the UI keystore again when a monitored file still exists and has changed since it
     * was recorded. The keystore's passwords, alias and the port are those in the settings. A
     * rebuild records the files afresh; one that fails leaves the keystore in use as it was.
     */
    public synchronized void checkForNewer() {
        Properties record = load();
        // An empty record covers no file, an unreadable file and a cleared one, and each of these
        // means there is nothing to rebuild.
        if (record.isEmpty() || !anyNewer(record)) {
            return;
        }

        SettingsFile settings = SettingsFile.getInstance();
        boolean ok;
        // Each setter replaces the whole record, so a record written by one setter holds either
        // the keystore entry or the key entries, never both.
        if (record.containsKey(KEYSTORE)) {
            String keystore = record.getProperty(KEYSTORE);
            LOG.log(Level.INFO, "Keystore {0} changed, reloading UI SSL", keystore);
            ok = jettySSL.fromKeyStorePath(keystore, settings.getUISSLKeyStorePwd(), settings.getUISSLKeyPwd(),
                    settings.getUISSLKeyStoreAlias(), settings.getUISSLPort());
        } else {
            String key = record.getProperty(KEY);
            LOG.log(Level.INFO, "Key or certificate files for {0} changed, reloading UI SSL", key);
            ok = jettySSL.fromCertsPath(key, Optional.ofNullable(record.getProperty(CERTS)),
                    Optional.ofNullable(record.getProperty(CERTS2)), settings.getUISSLPort());
        }
        if (!ok) {
            LOG.warning("Reloading UI SSL from the changed files failed; the keystore in use is kept");
        }
    }

    private static boolean anyNewer(Properties record) {
        for (String name : new String[]{KEY, CERTS, CERTS2, KEYSTORE}) {
            String path = record.getProperty(name);
            if (path == null) {
                continue;
            }
            File f = new File(path);
            // A missing time counts as 0, so any file that exists at that path counts as newer.
            long recorded = Long.parseLong(record.getProperty(name + MODIFIED, "0"));
            // A file that has since been deleted never triggers a rebuild.
            if (f.exists() && f.lastModified() > recorded) {
                return true;
            }
        }
        return false;
    }

    private static void add(Properties record, String name, String path) {
        record.setProperty(name, path);
        // File.lastModified gives milliseconds since the epoch, or 0 when the file does not exist.
        // A path that was absent when recorded therefore triggers a rebuild once it appears.
        record.setProperty(name + MODIFIED, Long.toString(new File(path).lastModified()));
    }

    private static File recordFile() {
        return new File(WorkingFolder.getWorkingFolder() + File.separator + RECORD_FILE);
    }

    private static Properties load() {
        Properties record = new Properties();
        File f = recordFile();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                record.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "Could not read {0}: {1}", new Object[]{f, ex.getMessage()});
                record.clear();
            }
        }
        return record;
    }

    private static void save(Properties record) {
        File f = recordFile();
        try (OutputStream out = new FileOutputStream(f, false)) {
            record.store(out, "UI SSL files monitored for changes");
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not write {0}: {1}", new Object[]{f, ex.getMessage()});
        }
    }
}
