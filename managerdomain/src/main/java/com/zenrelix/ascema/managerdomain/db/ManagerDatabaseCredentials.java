/*
 * Loads database connection settings into the shared SettingsFile once, when the lazily created
 * singleton is first requested; the getters then read SettingsFile. On creation it looks for
 * dbcredentials.txt in the working folder. If the file is absent, it copies the bundled template
 * there and clears the URL. If present, it first tries a secrets-manager lookup configured by that
 * file and, when that does not yield a usable result, reads user, password, URL and class name
 * straight from the file, masking a plain password in the file afterwards.
 */
package com.zenrelix.ascema.managerdomain.db;

import com.zenrelix.ascema.managercore.settings.CSMSecretsService;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses the dbcredentials.txt to save/load server credentials
 */
public class ManagerDatabaseCredentials {

    private static final Logger LOG = Logger.getLogger(ManagerDatabaseCredentials.class.getName());

    private static final String OVERRIDE_CONFIG = "dbcredentials.txt";
    /**
     * Mask written over the password in the file; a file value equal to it means the password was
     * taken on an earlier start.
     */
    private final static String PWD_REPLACE = "*****";

    /**
     * USER, PASS and URL are looked up both in the properties file and in the secrets map;
     * CLASSNAME is read only from the file.
     */
    private final static String USER = "user";

    private final static String PASS = "pwd";

    private final static String URL = "url";

    private final static String CLASSNAME = "classname";

    /**
     * Holds the loaded values; each getter reads it on every call, so later changes made there
     * show through.
     */
    private final SettingsFile settings;

    /**
     * The JVM initialises this holder on the first getInstance call, so the constructor and its
     * file and network work run once, lazily and thread-safely.
     */
    private static class SingletonHolder {

        public static final ManagerDatabaseCredentials INSTANCE = new ManagerDatabaseCredentials();
    }

    public static ManagerDatabaseCredentials getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * settings must be assigned before updateFromConfig, which writes through it.
     */
    private ManagerDatabaseCredentials() {
        this.settings = SettingsFile.getInstance();
        updateFromConfig();
    }

    public String getUrl() {
        return settings.getDbUrl();
    }

    public String getUser() {
        return settings.getDbUser();
    }

    public String getPwd() {
        return settings.getDbPass();
    }

    public String getClassName() {
        return settings.getDbClass();
    }

    /**
     * Do we have enough to proceed?
     */
    public boolean allGood() {
        return !getUrl().isEmpty()
                && !getClassName().isEmpty();
    }

    /**
     * An existing file goes to the secrets lookup, and the plain file read runs only when that
     * lookup returns false.
     */
    private void updateFromConfig() {
        File folder = new File(WorkingFolder.getWorkingFolder());
        Path p = folder.toPath();
        Path tryOne = Paths.get(p.toString(), OVERRIDE_CONFIG);
        if (Files.exists(tryOne)) {
            LOG.info("db template exists");
            boolean OK = loadDefaultsFromCSM(tryOne);
            if (!OK) {
                loadDefaultsFromFile(tryOne);
            }
        } else {
            copyFile();
            // Because loading runs only once per process, allGood stays false until the template
            // is filled in and the process restarts.
            settings.setDbUrl("");
        }
    }

    private void copyFile() {
        try {
            LOG.info("Copy template dbcredentials file");
            // The template is read from the classpath root, so the copy depends on it being
            // packaged there.
            URL inputUrl = getClass().getResource("/" + OVERRIDE_CONFIG);
            File dest = new File(WorkingFolder.getWorkingFolder() + File.separator + OVERRIDE_CONFIG);
            FileUtils.copyURLToFile(inputUrl, dest);

        } catch (IOException ex) {
            Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns true only when the secrets map held a String password and neither user nor URL was
     * missing from both the map and the file. A failed lookup, an empty map or too little lookup
     * info leaves it false. Values already written to settings stay even when it returns false,
     * and the file read then overwrites user, URL and class name.
     */
    private boolean loadDefaultsFromCSM(Path configFile) {
        boolean ret = false;
        BufferedReader reader = null;
        try {
            Properties props = new Properties();
            reader = new BufferedReader(new FileReader(configFile.toFile()));
            props.load(reader);
            // The same properties file also carries the lookup settings; their allGood decides
            // whether a lookup is attempted at all.
            CSMSecretsService.CSMSettings aws = CSMSecretsService.CSMSettings.parseFromProperties(props);
            if (aws.allGood()) {
                //valid aws props
                LOG.log(Level.INFO, "attempting csm lookup {0}", configFile);
                try {
                    CSMSecretsService service = new CSMSecretsService(aws);
                    Map<String, Object> map = service.retrieveSecrets();
                    LOG.log(Level.INFO, "Loaded {0} from csm", map.size());
                    if (!map.isEmpty()) {
                        Object val;
                        val = map.get(PASS);
                        // Only a String value counts; any other type is treated as absent, and ret
                        // stays false.
                        if (val != null && val instanceof String pwd) {
                            settings.setDbPass(pwd);
                            LOG.info("loaded pwd from csm");

                            ret = true;
                        }
                        val = map.get(USER);
                        if (val != null && val instanceof String user) {
                            settings.setDbUser(user);
                            LOG.info("loaded user from csm");
                        } else {
                            // Missing from both sources, the user is cleared and the whole lookup
                            // counts as failed, even though a password was found.
                            String p = props.getProperty(USER);
                            if (p != null) {
                                settings.setDbUser(p);
                                LOG.log(Level.INFO, "loaded user from config file {0}",
                                        StringUtils.truncate(p, 1) + "...");
                            } else {
                                LOG.log(Level.INFO, "db user not set in  csm or config file");
                                settings.setDbUser("");
                                ret = false;
                            }
                        }
                        val = map.get(URL);
                        if (val != null && val instanceof String url) {
                            settings.setDbUrl(url);
                            LOG.info("loaded url from csm");
                            // The class name is derived from the URL when the URL came from the
                            // service; a URL from the file takes the file's class name if present.
                            setClassNameFromUrl(url);
                        } else {
                            // With no URL in the secrets map, the file's URL is used; a non-blank
                            // file class name wins, otherwise the class name is guessed from the
                            // URL.
                            String p = props.getProperty(URL);
                            if (p != null) {
                                settings.setDbUrl(p);
                                LOG.log(Level.INFO, "loaded url from config file {0}", p);
                                String c = props.getProperty(CLASSNAME);
                                if (c != null && !c.isBlank()) {
                                    settings.setDbClass(c);
                                    LOG.log(Level.INFO, "loaded classname from config file {0}", c);
                                } else {
                                    setClassNameFromUrl(p);
                                }
                            } else {
                                LOG.log(Level.INFO, "db url not set in  csm or config file");
                                settings.setDbUrl("");
                                ret = false;
                            }
                        }

                    }
                } catch (URISyntaxException | IOException | RuntimeException ex) {
                    // A refused login or read (no auth or data in the answer) or no AWS
                    // credentials also fall back to the file.
                    LOG.log(Level.SEVERE, "Failed to load from csm", ex);
                }

            } else {
                LOG.info("Not enough info for csm");

            }

        } catch (IOException ex) {
            Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }

    private void setClassNameFromUrl(String url) {
        if (url.contains("sqlserver")) {
            settings.setDbClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            LOG.info("classname is com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if (url.contains("postgresql")) {
            settings.setDbClass("org.postgresql.Driver");
            LOG.info("classname is org.postgresql.Driver");
        } else {
            // The doubled quote is MessageFormat escaping, so the log shows one apostrophe.
            LOG.log(Level.WARNING, "Can''t set classname from url {0}", url);
        }
    }

    /**
     * Overwrites user, URL and class name in settings from the file, setting each to empty when
     * missing. Unlike the secrets path, the class name is never derived from the URL, so a file
     * without classname makes allGood false.
     */
    private void loadDefaultsFromFile(Path configFile) {
        LOG.log(Level.INFO, "init db credentials from config file? {0}", configFile);
        BufferedReader reader = null;
        try {
            Properties props = new Properties();
            reader = new BufferedReader(new FileReader(configFile.toFile()));
            props.load(reader);
            String p = props.getProperty(USER);
            if (p != null) {
                settings.setDbUser(p);
                LOG.log(Level.INFO, "init db user from config file {0}",
                        StringUtils.truncate(p, 1) + "...");
            } else {
                LOG.log(Level.INFO, "db user not set in config file");
                settings.setDbUser("");
            }
            // The password is handled before URL and class name are read, but those reads use the
            // in-memory props, so rewriting the file does not affect them.
            loadPassword(props, configFile);

            p = props.getProperty(URL);
            if (p != null) {
                settings.setDbUrl(p);
                LOG.log(Level.INFO, "init db url from config file {0}", p);
            } else {
                settings.setDbUrl("");
                LOG.log(Level.INFO, "db url not set in config file");
            }
            p = props.getProperty(CLASSNAME);
            if (p != null) {
                settings.setDbClass(p);
                LOG.log(Level.INFO, "init db classname from config file {0}", p);
            } else {
                settings.setDbClass("");
                LOG.log(Level.INFO, "db classname not set in config file");
            }
            // Only logs which way the settings point; callers make the actual decision through
            // allGood.
            if (allGood()) {
                LOG.log(Level.INFO, "Use database settings from config file");
            } else {
                LOG.log(Level.INFO, "Using embedded db");
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ManagerDatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * A real password is copied into settings and then masked in the file; a masked or missing
     * value leaves the password already in settings untouched. Example: pwd=abc is loaded and the
     * file then holds pwd=*****, so the next start logs Using previously set password.
     */
    private void loadPassword(Properties props, Path configFile) {
        String p = props.getProperty(PASS);
        if (p != null) {
            if (!p.equals(PWD_REPLACE)) {
                settings.setDbPass(p);
                LOG.log(Level.INFO, "init db password from config file");
                props.setProperty(PASS, PWD_REPLACE);

                try (FileOutputStream out = new FileOutputStream(configFile.toFile())) {
                    // store writes every property back with a date comment line; comments and
                    // ordering in the original file are not kept. A failed write only logs a
                    // warning, and the file keeps its plain value.
                    props.store(out, null);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Failed to replace pwd with ***** in dbcredentials.txt: {0}", e.getMessage());
                }
            } else {
                LOG.info("Using previously set password");
            }
        } else {
            LOG.log(Level.INFO, "db pass not set in config file");
        }
    }

}
