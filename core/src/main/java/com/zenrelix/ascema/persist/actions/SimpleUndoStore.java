package com.zenrelix.ascema.persist.actions;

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
 * What an item held before a task's action changed it (e.g. a Jira issue's security level),
 * kept as text so the action can be undone.
 *
 * <p>One row per task and item in the table SIMPLEUNDO of the agent's database (a subclass keeps
 * its own table). Database errors are logged; a value that cannot be read back is reported as
 * absent.
 */
public class SimpleUndoStore {

    private static final Logger LOG = Logger.getLogger(SimpleUndoStore.class.getName());

    static final String TABLE = "SIMPLEUNDO";

    /**
     * Joined into the SQL as it is and upper-cased for the table lookup, so it must be a plain
     * unquoted name.
     */
    private final String table;
    private Connection con = null;

    public static SimpleUndoStore getStore() {
        return new SimpleUndoStore(TABLE);
    }

    protected SimpleUndoStore(String table) {
        this.table = table;
    }

    private Connection connection() throws SQLException {
        if (con == null) {
            Connection c = DerbyDbManager.getConnection(false);
            // VAL is NOT NULL, so putting a null value fails the write, which is logged, and
            // nothing is kept.
            DerbyDbManager.createTableIfMissing(c, table,
                    "CREATE TABLE " + table + " (KEYHASH CHAR(64) NOT NULL PRIMARY KEY,"
                    + " TS TIMESTAMP NOT NULL, VAL CLOB NOT NULL)");
            con = c;
        }
        return con;
    }

    /**
     * Keeps the value to restore, replacing any kept for the task and item.
     */
    public synchronized void put(String taskId, String itemId, String undoValue) {
        // The key is the task and item only, with no action. A later put for the same pair
        // replaces the earlier value.
        String hash = DerbyDbManager.keyHash(taskId, itemId);
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection c = connection();
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + table + " SET TS = ?, VAL = ? WHERE KEYHASH = ?")) {
                ps.setTimestamp(1, now);
                ps.setString(2, undoValue);
                ps.setString(3, hash);
                updated = ps.executeUpdate();
            }
            // Insert only when the update matched no row, as in the actions store.
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + table + " (KEYHASH, TS, VAL) VALUES (?, ?, ?)")) {
                    ps.setString(1, hash);
                    ps.setTimestamp(2, now);
                    ps.setString(3, undoValue);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            failed("write", ex);
        }
    }

    /**
     * Empty both when nothing is kept and when the read fails; the caller cannot tell which.
     */
    public synchronized Optional<String> get(String taskId, String itemId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT VAL FROM " + table + " WHERE KEYHASH = ?")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, itemId));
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
     * Forgets the value, once the action is undone.
     */
    public synchronized void remove(String taskId, String itemId) {
        // Removing a value that is not there matches no row and is not an error.
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM " + table + " WHERE KEYHASH = ?")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, itemId));
            ps.executeUpdate();
        } catch (SQLException ex) {
            failed("delete", ex);
        }
    }

    /**
     * Closes and forgets the connection so the next call opens a fresh one and checks the table
     * again.
     */
    private void failed(String what, SQLException ex) {
        LOG.log(Level.WARNING, "Undo store {0}: {1} failed: {2}", new Object[]{table, what, ex.getMessage()});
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
