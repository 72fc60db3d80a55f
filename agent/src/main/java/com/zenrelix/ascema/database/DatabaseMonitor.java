/*
 * Reports which JDBC drivers the agent can load and answers the manager's database test requests.
 * init registers the instance on the event bus and hands one background task to a single-thread
 * executor; that task waits for a client and sends the drivers from getDrivers as device
 * capabilities. The two subscribed handlers each open a connection through DatabaseConnector,
 * build a status or a result set summary, and send it only if a client is present at that moment.
 * stop undoes both: it unregisters from the bus and interrupts the background task.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.TestDBQueryEvent;
import com.zenrelix.ascema.core.events.TestDatabaseSettingsEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DBDriverCollection;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.eventbus.Subscribe;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the manager's database requests (test credentials, test a query) and reports the
 * database drivers the agent has.
 *
 * <p>Once the agent is connected, the drivers it carries (those of the table below whose class
 * loads) are sent as its device capabilities, so the manager lists it for databases of their
 * URLs. A credentials test answers whether a connection opens, with the driver's reason when not;
 * a query test answers the query's columns and at most the rows the manager asks for.
 */
public class DatabaseMonitor {

    private static final Logger LOG = Logger.getLogger(DatabaseMonitor.class.getName());

    /**
     * Display name, driver class and JDBC sub-protocol of each driver the agent may carry.
     */
    private static final String[][] DRIVERS = {
        {"PostgreSQL", "org.postgresql.Driver", "postgresql"},
        {"Microsoft SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "sqlserver"},
        {"Apache Derby", "org.apache.derby.iapi.jdbc.AutoloadedDriver", "derby"}
    };

    private final IServerConnection serverConnection;
    /**
     * One daemon thread keeps the wait for a server client from blocking init and from holding the
     * JVM open at exit; shutdownNow in stop interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Database drivers report");
        t.setDaemon(true);
        return t;
    });

    public DatabaseMonitor(IServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public void init() {
        EventBus.eventBus.register(this);
        executor.execute(() -> {
            Optional<IEndpointClient> client = serverConnection.getClientOrWait();
            // No client means the drivers are never reported; nothing retries later.
            if (client.isEmpty()) {
                return;
            }
            try {
                DBDriverCollection drivers = getDrivers();
                LOG.log(Level.INFO, "Database drivers {0}", drivers.getDriverDisplayNames());
                client.get().updateDeviceCapabilities(drivers.toJSON());
            } catch (JsonProcessingException ex) {
                LOG.log(Level.WARNING, "Cannot report the database drivers: {0}", ex.getMessage());
            }
        });
    }

    public void stop() {
        EventBus.eventBus.unregister(this);
        executor.shutdownNow();
    }

    /**
     * A driver counts as carried when Class.forName loads and initialises its class. LinkageError
     * is caught as well, so a class that is present but cannot link is also skipped. For example,
     * with only the PostgreSQL classes on the classpath, the collection holds one entry:
     * "PostgreSQL" with "postgresql".
     */
    static DBDriverCollection getDrivers() {
        DBDriverCollection ret = new DBDriverCollection();
        for (String[] d : DRIVERS) {
            try {
                Class.forName(d[1]);
                ret.addDriver(d[0], d[2]);
            } catch (ClassNotFoundException | LinkageError ex) {
                LOG.log(Level.FINE, "No driver {0}", d[1]);
            }
        }
        return ret;
    }

    @Subscribe
    public void onTestCredentials(TestDatabaseSettingsEvent ev) {
        DatabaseCredentials creds = ev.getCredentials();
        String url = creds.toSecureStrings().get(DatabaseCredentials.URL);
        ConnectionStatus status;
        // Opening the connection is the whole test; try-with-resources closes it again at once.
        try (Connection c = DatabaseConnector.connect(creds)) {
            status = new ConnectionStatus(creds.getDisplayName(), url, PlatformSubType.NONE, "", true, true);
        } catch (SQLException ex) {
            LOG.log(Level.INFO, "Database connection test failed: {0}", ex.getMessage());
            // String.valueOf turns a null driver message into the text "null" rather than failing.
            status = new ConnectionStatus(creds.getDisplayName(), url, PlatformSubType.NONE,
                    String.valueOf(ex.getMessage()), false, true);
        }
        // The outcome is sent only to a client that is connected now, with no waiting; otherwise
        // it is dropped.
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().send3rdPartyConnectionStatus(status);
        }
    }

    @Subscribe
    public void onTestQuery(TestDBQueryEvent ev) {
        DatabaseQueryTestResults ret = new DatabaseQueryTestResults(ev.getCredentials().getDisplayName(),
                ev.getQuery().getDisplayName());
        try (Connection c = DatabaseConnector.connect(ev.getCredentials()); Statement st = c.createStatement()) {
            // JDBC rejects a negative max-rows value, so it is clamped to zero, which means no
            // limit. With getRows() of -5 the limit becomes 0, the loop below never runs, and the
            // reply carries the columns with no rows.
            st.setMaxRows(Math.max(0, ev.getRows()));
            try (ResultSet rs = st.executeQuery(ev.getQuery().getQuery())) {
                List<DBCol> cols = DatabaseConnector.columns(rs.getMetaData());
                List<List<String>> rows = new ArrayList<>();
                // The count is tested before rs.next(), so no row is fetched beyond the requested
                // number.
                while (rows.size() < ev.getRows() && rs.next()) {
                    List<String> row = new ArrayList<>();
                    // JDBC columns are 1-based. SQL NULL values are kept as null in the row.
                    for (int i = 1; i <= cols.size(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
                // ok is reached only after every requested row is read. A SQLException part way
                // through leads to fail instead, and no rows are sent.
                ret.ok(cols, rows);
            }
        } catch (SQLException ex) {
            LOG.log(Level.INFO, "Database query test failed: {0}", ex.getMessage());
            ret.fail(String.valueOf(ex.getMessage()));
        }
        Optional<IEndpointClient> client = serverConnection.getClient();
        if (client.isPresent()) {
            client.get().sendTestQueryResults(ret);
        }
    }
}
