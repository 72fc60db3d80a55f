package com.zenrelix.ascema.o365.jobrunner.drive;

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
 * Keeps what is needed to undo the permission changes made on Microsoft 365 items: the sharing an
 * action removed from an item (as JSON, the recipients and roles to grant again), by the task that
 * acted and the item, until the action is undone.
 */
public class O365PermissionUndoStore {

    private static final Logger LOG = Logger.getLogger(O365PermissionUndoStore.class.getName());

    static final String TABLE = "O365PERMISSIONUNDO";

    private static final O365PermissionUndoStore STORE = new O365PermissionUndoStore();

    private Connection con = null;

    public static O365PermissionUndoStore getStore() {
        return STORE;
    }

    private O365PermissionUndoStore() {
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
     * Keeps the permissions removed, replacing any kept for the task and item.
     */
    public synchronized void put(String taskId, String itemId, String removedJson) {
        String hash = DerbyDbManager.keyHash(taskId, itemId);
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection c = connection();
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + TABLE + " SET TS = ?, VAL = ? WHERE KEYHASH = ?")) {
                ps.setTimestamp(1, now);
                ps.setString(2, removedJson);
                ps.setString(3, hash);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + TABLE + " (KEYHASH, TS, VAL) VALUES (?, ?, ?)")) {
                    ps.setString(1, hash);
                    ps.setTimestamp(2, now);
                    ps.setString(3, removedJson);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            failed("write", ex);
        }
    }

    public synchronized Optional<String> get(String taskId, String itemId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT VAL FROM " + TABLE + " WHERE KEYHASH = ?")) {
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
     * Forgets the permissions, once granted again.
     */
    public synchronized void remove(String taskId, String itemId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM " + TABLE + " WHERE KEYHASH = ?")) {
            ps.setString(1, DerbyDbManager.keyHash(taskId, itemId));
            ps.executeUpdate();
        } catch (SQLException ex) {
            failed("delete", ex);
        }
    }

    private void failed(String what, SQLException ex) {
        LOG.log(Level.WARNING, "O365 permission undo store: {0} failed: {1}", new Object[]{what, ex.getMessage()});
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
