/*
 * Runs Apache Derby maintenance procedures against fixed table lists in the APP schema through the
 * injected DataSource: refreshing index statistics and compressing tables. The blocking variants
 * work on the caller's thread. The non-blocking variants queue one task per table on a
 * single-thread executor, then a final logging task. A cron job at 05:00 each day, and the
 * post-construct hook, start a non-blocking statistics refresh only when usingDerbyDb returns
 * true. A failure on one table is logged and the loop moves on to the next.
 */
package com.zenrelix.ascema.managerpersistence;

import com.zenrelix.ascema.managerdomain.db.ManagerDatabaseCredentials;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DatabaseCleaner
{

    private static final Logger LOG = Logger.getLogger(DatabaseCleaner.class.getName());

    @Autowired
    private DataSource dataSource;

    /**
     * One worker thread runs queued tasks one at a time in submission order, so each trailing
     * "Finished" task logs only after the table tasks queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Tables passed to SYSCS_COMPRESS_TABLE by the rebuild methods; filled once in the static
     * block.
     */
    private final static List<String> toCompress = new ArrayList<>();

    /**
     * Tables whose statistics are refreshed; a subset of toCompress.
     */
    private final static List<String> toReStat = new ArrayList<>();
    static
    {
        toCompress.add("SEARCH_RESULT_STORED");
        toCompress.add("MATCH_STORED");
        toCompress.add("RETRIEVAL_RESULT_STORED");
        toCompress.add("RETRIEVAL_MATCH_STORED");
        toCompress.add("TASK_TEMPLATE");
        toCompress.add("SUB_REPO_TASK");
        toCompress.add("TO_IGNORE");
        toCompress.add("DEVICE_REGISTRATION");
        toCompress.add("TASK_INSTANCE");
        toCompress.add("TASK_TEMPLATE_INSTANCE_IDS");
        toCompress.add("SCHEDULE_DEVICE_IDS");
        toCompress.add("NOTIFICATION");
        toCompress.add("JOB_DEVICE_STATE");
        toCompress.add("SKELETON_DATA_POINT");

        toReStat.add("SKELETON_DATA_POINT");
        toReStat.add("SEARCH_RESULT_STORED");
        toReStat.add("MATCH_STORED");
        toReStat.add("RETRIEVAL_RESULT_STORED");
        toReStat.add("RETRIEVAL_MATCH_STORED");
        toReStat.add("DEVICE_REGISTRATION");
        toReStat.add("SCHEDULE_DEVICE_IDS");
        toReStat.add("JOB_DEVICE_STATE");
    }

    /**
     * Returns true when ManagerDatabaseCredentials reports its settings are not all good, which
     * this class treats as running on Derby.
     */
    public boolean usingDerbyDb()
    {
        ManagerDatabaseCredentials creds = ManagerDatabaseCredentials.getInstance();
        return !creds.allGood();
    }

    @PostConstruct
    public void afterPropertiesSet() throws Exception
    {
        // Calls the scheduled method directly so statistics are also refreshed at each startup;
        // the work goes to the executor, so startup does not wait for it.
        runOnScheduleEachDay();
    }

    @PreDestroy
    public void destroy() throws Exception
    {
        // shutdown() lets queued tasks finish but rejects new submissions, so the non-blocking
        // methods throw RejectedExecutionException after this.
        executor.shutdown();
    }

    @Scheduled(cron = "0 0 5 * * ?")
    private void runOnScheduleEachDay()
    {
        if (usingDerbyDb())
        {
            updateStatsNonBlocking();
        }
    }

    public void updateStatsBlocking()
    {
        LOG.log(Level.INFO, "Updating database stats - blocking");
        for (String t : toReStat)
        {
            try
            {
                // Each table has its own try, so an SQLException on one table does not skip the
                // remaining tables.
                updateStatsOnTable(t);
            } catch (SQLException ex)
            {
                Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        LOG.log(Level.INFO, "Finished updating cardinality statistics");
    }

    public void updateStatsNonBlocking()
    {
        LOG.log(Level.INFO, "Updating database stats - non-blocking");
        for (final String t : toReStat)
        {
            executor.submit(() ->
            {
                try
                {
                    updateStatsOnTable(t);
                } catch (SQLException ex)
                {
                    Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            
        }
        // Submitted after every table task; with a single worker it runs only once they have all
        // ended.
        executor.submit(() ->
        {
            LOG.log(Level.INFO, "Finished updating cardinality statistics");
        });                

    }

    public void rebuildBlocking()
    {
        LOG.log(Level.INFO, "Reclaiming unused database table space and rebuilding indexes - blocking");
        for (String t : toCompress)
        {
            try
            {
                // true maps to SEQUENTIAL 0 in compressTable: faster, more memory.
                compressTable(t, true);
            } catch (SQLException ex)
            {
                Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        LOG.log(Level.INFO, "Finished rebuilding indexes");
    }

    public void rebuildNonBlocking()
    {
        LOG.log(Level.INFO, "Reclaiming unused database table space and rebuilding indexes - non-blocking");
        for (final String t : toCompress)
        {
            executor.submit(() ->
            {
                try
                {
                    // false maps to SEQUENTIAL 1 for the background run: indexes are rebuilt one
                    // at a time, using less memory.
                    compressTable(t, false);
                } catch (SQLException ex)
                {
                    Logger.getLogger(DatabaseCleaner.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        }

        executor.submit(() ->
        {
            LOG.log(Level.INFO, "Finished rebuilding indexes");
        });

    }

    private void compressTable(String table, boolean quickButMoreMemory) throws SQLException
    {
        // Without the derby.system.home property, the procedure is skipped silently rather than
        // called.
        String derbyHome = System.getProperty("derby.system.home");
        if (derbyHome == null || derbyHome.isEmpty())
        {
            return;
        }
        try (Connection db = dataSource.getConnection(); CallableStatement cs = db.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)"))
        {
            // Derby's SEQUENTIAL argument: non-zero rebuilds indexes one after another, 0 rebuilds
            // them together.
            int sequential = quickButMoreMemory ? 0 : 1;
            LOG.log(Level.INFO, "Rebuilding table {0}", table);
            cs.setString(1, "APP");
            cs.setString(2, table);
            cs.setShort(3, (short) sequential);
            cs.execute();
            // Explicit commit ends the procedure's transaction before the connection is returned.
            db.commit();
        }
    }

    private void updateStatsOnTable(String table) throws SQLException
    {
        String derbyHome = System.getProperty("derby.system.home");
        if (derbyHome == null || derbyHome.isEmpty())
        {
            return;
        }

        // A null index name makes Derby update statistics for every index on the table.
        try (Connection db = dataSource.getConnection(); CallableStatement cs = db.prepareCall("CALL SYSCS_UTIL.SYSCS_UPDATE_STATISTICS(?, ?,null)"))
        {
            LOG.log(Level.INFO, "Updating db stats {0}", table);
            cs.setString(1, "APP");
            cs.setString(2, table);
            cs.execute();
            db.commit();
        }
    }

}
