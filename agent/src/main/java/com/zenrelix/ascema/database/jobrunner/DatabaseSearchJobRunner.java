package com.zenrelix.ascema.database.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.database.DatabaseConnector;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The job runner of a Database search agent: connects with the search's credentials, runs its
 * query and checks the text of each cell of each row against the search's patterns.
 *
 * <p>As for a file's part, a pattern's matches below the least confidence its search asks for are
 * dropped, and a pattern with fewer matches in the cell than the least number asked for is not
 * reported. Each cell with matches gives one result, with the row's values, the matched text
 * encrypted for the manager. The rows searched are the job's progress. Credentials that do not
 * connect and a query the database refuses fail the job with the database's reason; a pause or
 * cancel stops the query, and the job runs again from its first row when resumed.
 */
public class DatabaseSearchJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(DatabaseSearchJobRunner.class.getName());

    /**
     * Rows between two progress reports.
     */
    private static final int PROGRESS_EVERY_ROWS = 1000;

    private final DatabaseSearchConfiguration config;
    /**
     * The search's patterns that can be built, by name.
     */
    private final Map<String, PatternConfig> patterns = new HashMap<>();
    private final MatchingTextEncryptor encryptor;
    private final long started = System.currentTimeMillis();
    private volatile long rowsSearched = 0;
    private volatile long cellsSearched = 0;
    /**
     * The statement of the query in progress, so that stopJob, called from another thread, can
     * cancel it. It is null when no query is running.
     */
    private volatile Statement running;

    public DatabaseSearchJobRunner(WorkPackage wp) {
        super(wp);
        this.config = ((DatabaseSearchCommand) job.command()).getConfig();
        if (config.getCommonFilter() != null) {
            for (PatternConfig pc : config.getCommonFilter().getPatterns()) {
                // A pattern that cannot be built is left out of the search and logged, so check
                // only ever runs patterns that deserialise.
                if (PatternFactory.deserialisePattern(pc.getName(), pc.getContextWords()).isPresent()) {
                    patterns.put(pc.getName(), pc);
                } else {
                    LOG.log(Level.WARNING, "Pattern {0} cannot be used in this search", pc.getName());
                }
            }
        }
        this.encryptor = new MatchingTextEncryptor(job.getDeviceId());
    }

    @Override
    public void run() {
        notifyStart();
        DatabaseCredentials creds;
        try {
            creds = DatabaseCredentials.fromJSON(config.getDbCredentials());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Cannot read the credentials of {0}: {1}",
                    new Object[]{job.getDisplayName(), ex.getMessage()});
            notifyFailed(null, "Cannot read the database credentials");
            return;
        }
        DBQuery query = config.getQuery();
        String deviceName = MatcherWrapper.reportedDeviceName();
        try (Connection c = DatabaseConnector.connect(creds); Statement st = c.createStatement()) {
            // This is set before the stop check. A stop that lands after this line finds the
            // statement to cancel, and a stop that came before it ends the run here.
            running = st;
            if (isStopped()) {
                return;
            }
            try (ResultSet rs = st.executeQuery(query.getQuery())) {
                List<DBCol> cols = DatabaseConnector.columns(rs.getMetaData());
                // The stop flag is read before each fetch, so a pause or cancel ends the loop
                // without reading further rows.
                while (!isStopped() && rs.next()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= cols.size(); i++) {
                        String v = rs.getString(i);
                        // A null cell becomes empty text, which check skips. This keeps one value
                        // per column, so the indexes still line up with cols.
                        values.add(v == null ? "" : v);
                    }
                    // The count is raised before the cells are checked, so a result carries the
                    // row's 1-based number: the first row reports 1.
                    rowsSearched++;
                    for (int col = 0; col < values.size() && !isStopped(); col++) {
                        cellsSearched++;
                        List<PatternMatchResult> matches = check(values.get(col));
                        if (!matches.isEmpty()) {
                            DatabaseSearchResult res = new DatabaseSearchResult(job, deviceName,
                                    config.getCredentialsDisplayName(), query.getDisplayName(),
                                    tableFullName(cols.get(col), query), rowsSearched, col, cols, values);
                            res.addResults(matches, encryptor);
                            sendResult(res);
                        }
                    }
                    // A report is sent on rows 1000, 2000 and so on. The rows after the last
                    // multiple are only reported by the final state.
                    if (rowsSearched % PROGRESS_EVERY_ROWS == 0) {
                        reportProgress();
                    }
                }
            }
            notifyDone(null);
        } catch (SQLException | RuntimeException ex) {
            // A cancelled statement makes the driver throw. When the job was stopped, that is the
            // stop and not a failure, so nothing is reported.
            if (isStopped()) {
                return;
            }
            LOG.log(Level.WARNING, "Database search {0} failed: {1}", new Object[]{job.getDisplayName(), ex.getMessage()});
            notifyFailed(null, String.valueOf(ex.getMessage()));
        } finally {
            // Cleared so that a later stopJob does not cancel a statement this method has already
            // closed.
            running = null;
        }
    }

    /**
     * Stops the query the job is running, then reports the state it is left in.
     */
    @Override
    public void stopJob(StopReason reason, String info) {
        // The stop is recorded first, so isStopped is already true when the cancel makes the query
        // throw. The run then returns quietly instead of failing the job.
        super.stopJob(reason, info);
        Statement st = running;
        if (st != null) {
            try {
                st.cancel();
            } catch (SQLException | RuntimeException ex) {
                LOG.log(Level.FINE, "Cannot cancel the query: {0}", ex.getMessage());
            }
        }
    }

    /**
     * The cell's matches with at least the confidence their pattern asks for, of the patterns with
     * at least the least number of matches asked for.
     */
    private List<PatternMatchResult> check(String text) {
        if (patterns.isEmpty() || text.isEmpty()) {
            return List.of();
        }
        List<PatternMatchResult> found = Matcher.getResultDB(text, new PatternCheckCollection(patterns.values(), false))
                .stream()
                .filter(pm -> {
                    PatternConfig pc = patterns.get(pm.getName());
                    // A pattern with no confidence set keeps all its matches. Levels are compared
                    // by enum ordinal, so the declared order of the confidence values decides
                    // which matches pass.
                    return pc == null || pc.getConfidence() == null
                            || pm.getConfidence().ordinal() >= pc.getConfidence().ordinal();
                })
                .collect(Collectors.toList());
        // Counts are taken after the confidence filter, so matches dropped for low confidence do
        // not help a pattern reach its minimum.
        Map<String, Integer> counts = new HashMap<>();
        found.forEach(pm -> counts.merge(pm.getName(), 1, Integer::sum));
        return found.stream().filter(pm -> counts.get(pm.getName()) >= minMatches(pm.getName()))
                .collect(Collectors.toList());
    }

    private int minMatches(String patternName) {
        PatternConfig pc = patterns.get(patternName);
        // A minimum below 1 is read as 1. With a minimum of 3, a cell holding two matches of the
        // pattern reports neither of them.
        return pc == null ? 1 : Math.max(1, pc.getMinMatches());
    }

    /**
     * The cell's table as schema.table, or the query's name when the driver does not tell.
     */
    private static String tableFullName(DBCol col, DBQuery query) {
        if (col.tableName().isEmpty()) {
            return query.getDisplayName();
        }
        // Schema "sales" and table "orders" give "sales.orders". With no schema, the result is
        // just "orders".
        return col.schemaName().isEmpty() ? col.tableName() : col.schemaName() + "." + col.tableName();
    }

    private void sendResult(DatabaseSearchResult res) {
        // This waits for a connection. A result that still cannot be sent is only logged and is
        // not retried.
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isEmpty() || !client.get().sendResult(res)) {
            LOG.log(Level.WARNING, "Failed to send result for row {0}", res.getRowNum());
        }
    }

    private void reportProgress() {
        // This does not wait: when there is no connection, this report is skipped.
        Optional<IEndpointClient> client = con.getClient();
        if (client.isPresent()) {
            client.get().updateJobProgress(job.getManagerUUID(), job.getTaskInstanceId(), getProgress());
        }
    }

    /**
     * The rows searched as files, the cells as size.
     */
    @Override
    protected Progress getProgress() {
        // Elapsed time in whole seconds, e.g. 2500 ms gives 2.
        return new Progress(rowsSearched, cellsSearched, 0, 0, 0, 0, (System.currentTimeMillis() - started) / 1000);
    }
}
