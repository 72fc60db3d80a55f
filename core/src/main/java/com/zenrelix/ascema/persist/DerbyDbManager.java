package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.settings.DBFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's embedded Derby database, which holds its caches and action stores: one table per
 * store, in the APP schema. The database is "agentcache" in the database folder; stores made for
 * tests use an in-memory database instead, which leaves no files behind.
 */
public class DerbyDbManager {

    private static final Logger LOG = Logger.getLogger(DerbyDbManager.class.getName());

    static final String SCHEMA = "APP";
    static final String DB_NAME = "agentcache";
    /**
     * An in-memory Derby database is shared by every connection to the same name in this JVM and
     * lasts until the JVM ends.
     */
    static final String TEST_URL = "jdbc:derby:memory:agentcachetest;create=true";

    /**
     * A new connection, in auto-commit mode; the database is created on first use.
     */
    public static Connection getConnection(boolean forTesting) throws SQLException {
        if (forTesting) {
            return DriverManager.getConnection(TEST_URL);
        }
        // Each call opens a new connection, and the caller owns and closes it.
        String path = Paths.get(DBFolder.getDbFolderOrOverride(), DB_NAME).toString();
        return DriverManager.getConnection("jdbc:derby:" + path + ";create=true");
    }

    /**
     * Runs the statements that create a table (its index with it) unless the table exists.
     * Table names are upper-cased, as Derby does with unquoted names.
     */
    public static void createTableIfMissing(Connection con, String table, String... ddl) throws SQLException {
        // Derby keeps unquoted names in upper case. A lookup in mixed case would miss, and the
        // CREATE would then fail because the table exists.
        try (ResultSet rs = con.getMetaData().getTables(null, SCHEMA, table.toUpperCase(), null)) {
            if (rs.next()) {
                return;
            }
        }
        // The statements run in order under auto-commit. If a later one fails, the earlier ones
        // stay, and the next call finds the table and skips the rest.
        try (Statement st = con.createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
        }
        LOG.log(Level.INFO, "Created table {0}", table);
    }

    /**
     * Compresses the table, giving the space of deleted rows back to the file system.
     */
    public static void compressTable(Connection con, String table) throws SQLException {
        // The last argument 1 asks Derby for sequential compression, which uses less memory and
        // takes longer.
        try (CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 1)")) {
            cs.setString(1, SCHEMA);
            cs.setString(2, table.toUpperCase());
            cs.execute();
        }
    }

    /**
     * The primary key the stores give a row: the SHA-256 of its key parts, in hex. Keys such as
     * paths can be longer than a Derby index allows, so the stores index the hash instead.
     */
    public static String keyHash(String... parts) {
        try {
            // A fresh digest on each call, because a MessageDigest keeps state and must not be
            // shared between threads.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // Parts must not be null; a null part throws a NullPointerException.
                md.update(part.getBytes(StandardCharsets.UTF_8));
                // A separator, so ("ab", "c") and ("a", "bc") differ.
                md.update((byte) 0);
            }
            // The 32 digest bytes give 64 lower-case hex characters, which fits the stores'
            // CHAR(64) key columns.
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is in every Java runtime.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The space each table and index of the agent's database takes on disk; empty stats when it
     * cannot be read.
     */
    public static DerbyDbStoreStats getDerbyDbStoreStats() {
        DerbyDbStoreStats ret = new DerbyDbStoreStats();
        // The size counts used and free pages, with integer division. For example, 10 allocated
        // and 2 free pages of 4096 bytes give 48 KB.
        String sql = "SELECT T.TABLENAME, S.CONGLOMERATENAME, S.ISINDEX,"
                + " (S.NUMALLOCATEDPAGES + S.NUMFREEPAGES) * S.PAGESIZE / 1024"
                + " FROM SYS.SYSTABLES T, SYS.SYSSCHEMAS C,"
                + " TABLE (SYSCS_DIAG.SPACE_TABLE(C.SCHEMANAME, T.TABLENAME)) S"
                + " WHERE T.SCHEMAID = C.SCHEMAID AND T.TABLETYPE = 'T' AND C.SCHEMANAME = ?";
        // This always reads the on-disk database, never the test one, and closes its own
        // connection.
        try (Connection con = getConnection(false);
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, SCHEMA);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean isIndex = rs.getShort(3) != 0;
                    // A table's own conglomerate is named by the table, an index by its own name.
                    String name = isIndex ? rs.getString(2) : rs.getString(1);
                    ret.add(new DerbyDbStoreStats.DbStat(name, isIndex, rs.getLong(4)));
                }
            }
        } catch (SQLException ex) {
            // A failure part way leaves in place the rows already read.
            LOG.log(Level.WARNING, "Cannot read the database size: {0}", ex.getMessage());
        }
        return ret;
    }
}
