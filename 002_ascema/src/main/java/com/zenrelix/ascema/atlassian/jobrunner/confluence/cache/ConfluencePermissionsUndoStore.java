package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.persist.DerbyDbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The restrictions a search's actions took off Confluence content, kept so the actions can be
 * undone. One store serves the whole agent.
 *
 * <p>One row per task and content (the read restrictions before the action, as JSON) in the table
 * CONFLUENCEPERMUNDO of the agent's database, as {@code SimpleUndoStore} keeps its own. Database
 * errors are logged; a value that cannot be read back is reported as absent.
 */
public class ConfluencePermissionsUndoStore {

    private static final Logger LOG = Logger.getLogger(ConfluencePermissionsUndoStore.class.getName());

    static final String TABLE = "CONFLUENCEPERMUNDO";

    private static final ConfluencePermissionsUndoStore STORE = new ConfluencePermissionsUndoStore();

    private Connection con = null;

    private ConfluencePermissionsUndoStore() {
    }

    public static ConfluencePermissionsUndoStore getStore() {
        return STORE;
    }

    private Connection connection() throws SQLException {
        if (con == null) {
            Connection c = DerbyDbManager.getConnection(false);
            DerbyDbManager.createTableIfMissing(c, TABLE,
                    "CREATE TABLE " + TABLE + " (KEYHASH CHAR(64) NOT NULL PRIMARY KEY,"
                    + " TS TIMESTAMP NOT NULL, VAL CLOB NOT NULL)");
            con = c;
        }
        return con;
    }

    /**
     * Keeps the restrictions to restore, unless some are kept for the task and content already
     * (those are the ones from before the task's first action).
     */
    public synchronized void putIfAbsent(String taskId, String contentId, String restrictions) {
        if (get(taskId, contentId).isPresent()) {
            return;
        }
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO " + TABLE + " (KEYHASH, TS, VAL) VALUES (?, ?, ?)")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, contentId));
            ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            ps.setString(3, restrictions);
            ps.executeUpdate();
        } catch (SQLException ex) {
            failed("write", ex);
        }
    }

    public synchronized Optional<String> get(String taskId, String contentId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT VAL FROM " + TABLE + " WHERE KEYHASH = ?")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, contentId));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getString(1));
                }
            }
        } catch (SQLException ex) {
            failed("read", ex);
        }
        return Optional.empty();
    }

    /**
     * Forgets the restrictions, once they are restored.
     */
    public synchronized void remove(String taskId, String contentId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM " + TABLE + " WHERE KEYHASH = ?")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, contentId));
            ps.executeUpdate();
        } catch (SQLException ex) {
            failed("delete", ex);
        }
    }

    private void failed(String what, SQLException ex) {
        LOG.log(Level.WARNING, "Confluence undo store: {0} failed: {1}", new Object[]{what, ex.getMessage()});
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException closeEx) {
            LOG.log(Level.FINE, null, closeEx);
        }
        con = null;
    }
}
