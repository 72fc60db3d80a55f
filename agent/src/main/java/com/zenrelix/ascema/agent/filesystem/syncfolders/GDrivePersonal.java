/*
 * Finds a sync client's folders from its SQLite sync_config.db, falling back to a fixed Google
 * Drive folder under the home directory. On Windows installation is judged by a registry
 * InstallLocation value, with the home built from HOMEDRIVE plus HOMEPATH. On macOS it is judged
 * by an application bundle, with the home taken from user.home. getPathsFromDb supplies the paths
 * stored under the root_config__0 entry, and the fallback runs only when the database is missing
 * or yields no paths. Other platforms get an empty list.
 */
package com.zenrelix.ascema.agent.filesystem.syncfolders;

import com.zenrelix.ascema.agent.settings.RegReader;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class GDrivePersonal implements ISyncFolderDetector {

    private static final Logger LOG = Logger.getLogger(GDrivePersonal.class.getName());

    @Override
    public List<String> getLocation(boolean log) {
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String location = "HKLM\\SOFTWARE\\Google\\Drive";
            String installed = "InstallLocation";
            String val = RegReader.readRegistry(location, installed);
            if (val == null || val.isEmpty()) {
                if (log) {
                    LOG.info("GDrive Personal not installed");
                }
                return Collections.emptyList();
            }

            String homeDrive = System.getenv("HOMEDRIVE");
            if (homeDrive == null || homeDrive.isEmpty()) {
                if (log) {
                    LOG.warning("Failed to get HOMEDRIVE");
                }
                return Collections.emptyList();
            }
            String homepath = System.getenv("HOMEPATH");
            if (homepath == null || homepath.isEmpty()) {
                if (log) {
                    LOG.warning("Failed to get HOMEPATH");
                }
                return Collections.emptyList();
            }

            String dbFilePath = homeDrive + homepath + File.separator + "AppData\\Local\\Google\\Drive\\user_default\\sync_config.db";
            File dbFile = new File(dbFilePath);
            if (dbFile.exists()) {
                List<String> pathsFromDb = getPathsFromDb(dbFile);
                if (!pathsFromDb.isEmpty()) {
                    List<String> ret = new ArrayList<>();
                    // Database paths are kept only if they exist now, and each kept path is
                    // logged.
                    for (String s : pathsFromDb) {
                        File f = new File(s);
                        if (f.exists()) {
                            if (log) {
                                LOG.log(Level.INFO, "GDrive Personal at {0}", s);
                            }
                            ret.add(s);
                        }
                    }
                    // This returns even when every path was filtered out, so once the database
                    // yields any row the fallback folder below is never tried.
                    return ret;
                } else {
                    if (log) {
                        LOG.log(Level.WARNING, "no paths extracted from {0}", dbFilePath);
                    }
                }
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "no sync db found at {0}", dbFilePath);
                }
            }

            // Reached when the database is absent, returned no rows, or failed to be read, since
            // getPathsFromDb reports failure as an empty list.
            String gDriveMainFolder = homeDrive + homepath + File.separator + "Google Drive";
            File f = new File(gDriveMainFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "GDrive Personal at {0}", gDriveMainFolder);
                }
                return Collections.singletonList(gDriveMainFolder);
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "GDrive Personal installed?, but {0} not found ", gDriveMainFolder);
                }
                return Collections.emptyList();
            }

        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String home = System.getProperty("user.home");
            String installLoc = "/Applications/Backup and Sync.app";
            File f = new File(installLoc);
            if (!f.exists()) {
                if (log) {
                    LOG.info("No GDrive Personal installed");
                }
                return Collections.emptyList();
            }
            String dbFilePath = home + File.separator + "Library/Application Support/Google/Drive/user_default/sync_config.db";
            File dbFile = new File(dbFilePath);
            if (dbFile.exists()) {
                List<String> pathsFromDb = getPathsFromDb(dbFile);
                if (!pathsFromDb.isEmpty()) {
                    // Unlike Windows, macOS database paths are returned without an existence
                    // check; this loop only logs them.
                    for (String s : pathsFromDb) {
                        if (log) {
                            LOG.log(Level.INFO, "GDrive Personal at {0}", s);
                        }
                    }
                    return pathsFromDb;
                } else {
                    if (log) {
                        LOG.log(Level.WARNING, "no paths extracted from {0}", dbFilePath);
                    }
                }
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "no sync db found at {0}", dbFilePath);
                }
            }
            String gdFolder = home + File.separator + "Google Drive";
            f = new File(gdFolder);
            if (f.exists()) {
                if (log) {
                    LOG.log(Level.INFO, "GDrive Personal Folder at {0}", gdFolder);
                }
                return Collections.singletonList(f.getAbsolutePath());
            } else {
                if (log) {
                    LOG.log(Level.WARNING, "GDrive Personal installed?, but {0} not found ", gdFolder);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public SyncFolder getType() {
        return SyncFolder.GDRIVE_PERSONAL;
    }

    private List<String> getPathsFromDb(File dbFile) {
        List<String> ret = new ArrayList<>();
        // The sqlite JDBC URL needs a matching driver on the classpath; without one getConnection
        // throws SQLException, which is logged and gives an empty list.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath())) {
            try ( Statement statement = connection.createStatement()) {
                // Bounds the query to three seconds so detection does not wait indefinitely on the
                // database.
                statement.setQueryTimeout(3);
                try ( ResultSet rs = statement.executeQuery("select * from data where entry_key = 'root_config__0'")) {
                    while (rs.next()) {
                        // The path is read from the third column by position, so the result
                        // depends on the table's column order.
                        String s = rs.getString(3);
                        s = s.replaceAll("^\\\\\\\\\\?\\\\", "");
                        ret.add(s);
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure, such as a missing table, is logged and the rows collected before it
            // are still returned.
            LOG.warning(e.getMessage());
        }
        return ret;
    }

}
