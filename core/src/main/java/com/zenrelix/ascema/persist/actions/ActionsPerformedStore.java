package com.zenrelix.ascema.persist.actions;

import com.zenrelix.ascema.persist.DerbyDbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which actions a task has performed on which items, and which of them were undone since, so a
 * task run again does not repeat an action (or an undo) on a platform.
 *
 * <p>One row per task, item and action (the action's text form), in the table ACTIONSPERFORMED
 * of the agent's database: performing sets its UNDONE flag false, undoing sets it true. Database
 * errors are logged and read as "not yet done", so the action is tried again.
 */
public class ActionsPerformedStore {

    private static final Logger LOG = Logger.getLogger(ActionsPerformedStore.class.getName());

    static final String TABLE = "ACTIONSPERFORMED";

    /**
     * Opened on first use and dropped after any database error, so the next call opens it again.
     * It is only touched from synchronized methods.
     */
    private Connection con = null;

    public static ActionsPerformedStore getStore() {
        return new ActionsPerformedStore();
    }

    private ActionsPerformedStore() {
    }

    /**
     * The connection is kept only once the table is known to exist, so a failure here makes the
     * next call check again.
     */
    private Connection connection() throws SQLException {
        if (con == null) {
            Connection c = DerbyDbManager.getConnection(false);
            DerbyDbManager.createTableIfMissing(c, TABLE,
                    "CREATE TABLE " + TABLE + " (KEYHASH CHAR(64) NOT NULL PRIMARY KEY,"
                    + " UNDONE BOOLEAN NOT NULL, TS TIMESTAMP NOT NULL)");
            // Until this point con stays null, so no caller sees a connection whose table is
            // unchecked.
            con = c;
        }
        return con;
    }

    /**
     * Whether the action was performed on the item by the task and not undone since.
     */
    public boolean isAlreadyPerformed(String taskId, String itemId, String action) {
        // Null, meaning no row or a failed read, counts as not performed, so the action is tried
        // again.
        return Boolean.FALSE.equals(getUndone(taskId, itemId, action));
    }

    /**
     * Whether the action of the task on the item was undone and not performed again since.
     */
    public Boolean isAlreadyUndone(String taskId, String itemId, String action) {
        // Returns a boxed Boolean but never null.
        return Boolean.TRUE.equals(getUndone(taskId, itemId, action));
    }

    public void putPerformed(String taskId, String itemId, String action) {
        setUndone(taskId, itemId, action, false);
    }

    public void putUndo(String taskId, String itemId, String action) {
        setUndone(taskId, itemId, action, true);
    }

    /**
     * The row's UNDONE flag, or null when there is no row.
     */
    private synchronized Boolean getUndone(String taskId, String itemId, String action) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT UNDONE FROM " + TABLE + " WHERE KEYHASH = ?")) {
            // The same task, item and action always hash to the same row.
            ps.setString(1, DerbyDbManager.keyHash(taskId, itemId, action));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
        } catch (SQLException ex) {
            failed("read", ex);
        }
        return null;
    }

    private synchronized void setUndone(String taskId, String itemId, String action, boolean undone) {
        String hash = DerbyDbManager.keyHash(taskId, itemId, action);
        // Local time with no zone.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection c = connection();
            // Update first and insert only when no row matched. The two steps run inside this
            // object's lock, but getStore makes a new object on each call.
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + TABLE + " SET UNDONE = ?, TS = ? WHERE KEYHASH = ?")) {
                ps.setBoolean(1, undone);
                ps.setTimestamp(2, now);
                ps.setString(3, hash);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + TABLE + " (KEYHASH, UNDONE, TS) VALUES (?, ?, ?)")) {
                    ps.setString(1, hash);
                    ps.setBoolean(2, undone);
                    ps.setTimestamp(3, now);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            // A failed write is only logged. The caller is not told, so a later run may repeat the
            // action.
            failed("write", ex);
        }
    }

    /**
     * Closes and forgets the connection so the next call starts afresh. Called only from
     * synchronized methods.
     */
    private void failed(String what, SQLException ex) {
        LOG.log(Level.WARNING, "Actions performed store: {0} failed: {1}", new Object[]{what, ex.getMessage()});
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
