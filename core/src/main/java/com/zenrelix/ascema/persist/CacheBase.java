package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * A cache of parsed file records, so a file that has not changed need not be parsed again. The
 * subclasses decide, per platform, when a record is still good (same dates, same size...); this
 * class stores and finds them, and parses content for them.
 *
 * <p>Each cache is one table of the agent's Derby database: a row per key (a path, or an id on
 * the platform), holding the record in Java serialised form, the time it was written, and
 * whether its content was parsed with the XHTML kept. A record parsed without the XHTML is not
 * handed to a lookup that needs it. The write time lets the oldest rows be pruned when the
 * caches grow too large.
 *
 * <p>Database errors are logged and treated as a cache miss, so a search goes on without the
 * cache rather than failing. The methods are synchronized, as all use one connection.
 *
 * @param <T> the record type
 */
public abstract class CacheBase<T extends FileInfoBase> implements IPrunableStore {

    private static final Logger LOG = Logger.getLogger(CacheBase.class.getName());

    protected final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    private final String name;
    private final boolean forTesting;
    /**
     * This is null until first use and after any failure. It is touched only inside synchronized
     * methods.
     */
    private Connection con = null;

    /**
     * @param name the table name, which must be a plain SQL identifier
     * @param forTesting keep the cache in an in-memory database, which leaves no files
     */
    protected CacheBase(String name, boolean forTesting) {
        this.name = name;
        this.forTesting = forTesting;
    }

    public String getName() {
        return name;
    }

    /**
     * The connection, opened (and the table made) on first use, or again after a failure.
     */
    private Connection connection() throws SQLException {
        if (con == null) {
            Connection c = DerbyDbManager.getConnection(forTesting);
            // The table is created only when missing, once per opened connection. The TS index
            // serves the MIN and age-based DELETE used for pruning.
            DerbyDbManager.createTableIfMissing(c, name,
                    "CREATE TABLE " + name + " (KEYHASH CHAR(64) NOT NULL PRIMARY KEY,"
                    + " WITHXML BOOLEAN NOT NULL, TS TIMESTAMP NOT NULL, VAL BLOB NOT NULL)",
                    "CREATE INDEX " + name + "_TS ON " + name + " (TS)");
            // con is set only once the table exists, so a failure while creating it leaves con
            // null and the next call tries again.
            con = c;
        }
        return con;
    }

    private void failed(String what, SQLException ex) {
        LOG.log(Level.WARNING, "Cache {0}: {1} failed: {2}", new Object[]{name, what, ex.getMessage()});
        try {
            // The failed connection is closed and dropped, so the next call opens a fresh one. A
            // failure while closing is logged only at FINE.
            if (con != null) {
                con.close();
            }
        } catch (SQLException closeEx) {
            LOG.log(Level.FINE, null, closeEx);
        }
        con = null;
    }

    /**
     * The record under the key, whatever content it was parsed with.
     */
    public Optional<T> get(String key) {
        return get(key, false);
    }

    /**
     * The record under the key; empty when there is none, when it cannot be read back (e.g. it
     * was written by another version of the agent), or when needsXml is set and the record's
     * content was parsed without the XHTML.
     */
    @SuppressWarnings("unchecked")
    public synchronized Optional<T> get(String key, boolean needsXml) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT WITHXML, VAL FROM " + name + " WHERE KEYHASH = ?")) {
            // Rows are found by DerbyDbManager.keyHash of the key, never the key itself; every
            // query must hash the same way.
            ps.setString(1, DerbyDbManager.keyHash(key));
            try (ResultSet rs = ps.executeQuery()) {
                // A record parsed without the XHTML is a miss for a lookup that needs it, so the
                // caller parses the file again.
                if (!rs.next() || (needsXml && !rs.getBoolean(1))) {
                    return Optional.empty();
                }
                // The cast is unchecked, so a table must only ever hold records of this cache's T.
                return Optional.of((T) SerializationUtils.deserialize(rs.getBytes(2)));
            }
        } catch (SQLException ex) {
            failed("get", ex);
        } catch (SerializationException ex) {
            // This keeps the connection open and leaves the row in place; a later put under the
            // key replaces it.
            LOG.log(Level.FINE, "Cache {0}: unreadable entry for {1}", new Object[]{name, key});
        }
        return Optional.empty();
    }

    /**
     * Stores the record, its content parsed without the XHTML.
     */
    public void put(String key, T value) {
        put(key, value, false);
    }

    /**
     * Stores the record under the key, replacing any record there, stamped with the time now.
     *
     * @param withXml whether the record's content was parsed with the XHTML kept
     */
    public synchronized void put(String key, T value, boolean withXml) {
        String hash = DerbyDbManager.keyHash(key);
        // Serialising happens outside the try, so a SerializationException reaches the caller
        // instead of being logged as a database failure.
        byte[] bytes = SerializationUtils.serialize(value);
        // TS is local time with no zone. Times given to deleteRowsOlderThan are compared with it,
        // so they must be local time too.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection c = connection();
            int updated;
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE " + name + " SET WITHXML = ?, TS = ?, VAL = ? WHERE KEYHASH = ?")) {
                ps.setBoolean(1, withXml);
                ps.setTimestamp(2, now);
                ps.setBytes(3, bytes);
                ps.setString(4, hash);
                updated = ps.executeUpdate();
            }
            // No row was changed, so the key is new and is inserted. Both statements run under the
            // same lock.
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + name + " (KEYHASH, WITHXML, TS, VAL) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, hash);
                    ps.setBoolean(2, withXml);
                    ps.setTimestamp(3, now);
                    ps.setBytes(4, bytes);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            failed("put", ex);
        }
    }

    /**
     * Empties the cache.
     */
    public synchronized void clearForTesting() {
        try (PreparedStatement ps = connection().prepareStatement("DELETE FROM " + name)) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            failed("clear", ex);
        }
    }

    @Override
    public synchronized Optional<LocalDateTime> getMinTimestamp() {
        try (PreparedStatement ps = connection().prepareStatement("SELECT MIN(TS) FROM " + name);
                ResultSet rs = ps.executeQuery()) {
            // MIN over an empty table returns one row holding NULL, which gives empty here.
            if (rs.next() && rs.getTimestamp(1) != null) {
                return Optional.of(rs.getTimestamp(1).toLocalDateTime());
            }
        } catch (SQLException ex) {
            failed("min timestamp", ex);
        }
        return Optional.empty();
    }

    @Override
    public synchronized int deleteRowsOlderThan(LocalDateTime time) {
        try (PreparedStatement ps = connection().prepareStatement("DELETE FROM " + name + " WHERE TS < ?")) {
            ps.setTimestamp(1, Timestamp.valueOf(time));
            return ps.executeUpdate();
        } catch (SQLException ex) {
            failed("delete", ex);
        }
        // A failed delete reports 0 rows deleted.
        return 0;
    }

    @Override
    public synchronized void vacuum() {
        try {
            DerbyDbManager.compressTable(connection(), name);
        } catch (SQLException ex) {
            failed("vacuum", ex);
        }
    }

    /**
     * A parser of a file and the documents embedded in it, built anew so a change of the OCR
     * setting is taken up.
     *
     * @param needsXml whether the results keep the XHTML
     */
    protected ParserRecursive getParser(boolean needsXml) {
        return ParserFactory.buildRecurisveParser(needsXml);
    }

    /**
     * Parses downloaded content into the record's parts, without the XHTML, reporting documents
     * that cannot be read to the callback.
     *
     * @param key the cache key
     * @param path the path the content is parsed and reported under; its extension helps tell
     * the type
     * @param link where the item is on its platform, passed to the callback with any error
     * @param store whether to cache the record once parsed
     */
    protected void runParser(byte[] content, String key, String path, IIterationErrorsCallback cb, T info, String link, boolean store) {
        getParser(false).parse(ParserHints.fromJustFilePath(path), new ByteArrayInputStream(content), new IParserCallback() {

            @Override
            public void callback(ParseResult res) {
                info.addSubPart(res);
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                cb.onUnprocessable(ex, link);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // The path is passed on, so a document embedded in this content is reported under
                // this path followed by its own path inside it.
                cb.onPasswordProtected(dealWithPasswordProtected(ex, info, path), link, ex.getMessage());
            }
        });
        // The record is stored after parse returns, marked as parsed without the XHTML to match
        // getParser(false). A lookup that needs the XHTML will miss it.
        if (store) {
            put(key, info);
        }
    }

    /**
     * Keeps what can be known of an encrypted document: the metadata read before the
     * encryption becomes a part of the record, so metadata patterns can still match it.
     *
     * @param path the path of the file parsed; empty for the path the record was parsed under
     * @return the path to report as password protected: the file's, or for a document embedded
     * in it, the file's path followed by the document's path inside it (e.g.
     * "/docs/a.zip/secret.docx")
     */
    protected String dealWithPasswordProtected(PasswordProtectedWithMetadataException ex, T info, String path) {
        // The metadata is added even when it holds nothing, so the record always gains a part for
        // the encrypted document.
        info.addSubPart(new ParseResult(ex.getMetadata()));
        // An empty path falls back to the path the record was parsed under.
        String ret = path.isEmpty() ? info.getParserHints().getFilePath() : path;
        String embedded = ex.getMetadata().get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH);
        if (embedded != null && !embedded.isEmpty()) {
            ret += embedded;
        }
        return ret;
    }
}
