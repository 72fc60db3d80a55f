/*
 * Opens one embedded Neo4j database per JVM and hands it to the embedding stores. getInstance
 * creates the singleton lazily under a class lock, so the first working folder wins and later
 * folders are ignored. The constructor configures the DBMS with network connectors and
 * authentication off and with bounded cache and log sizes, registers a shutdown hook, then waits
 * for the default "neo4j" database to become available.
 */
package com.zenrelix.ascema.knowledgebase.neo4j;

import java.lang.System.Logger.Level;
import java.nio.file.Paths;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.connectors.HttpsConnector;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.io.ByteUnit;

public class Neo4jInstance {


    private final DatabaseManagementService managementService;
    private final GraphDatabaseService graphDb;

    private static final System.Logger LOG = System.getLogger(Neo4jInstance.class.getName());
    private static final boolean DEBUG_LOG  = false;

    /**
     * Read and written only inside synchronized getInstance.
     */
    private static Neo4jInstance INSTANCE = null;

    public synchronized static Neo4jInstance getInstance(String workingFolder)  {

        if (INSTANCE == null)
            INSTANCE = new Neo4jInstance(workingFolder);

        return INSTANCE;
    }

    private Neo4jInstance(String workingFolder)  {

        String folder;
        folder = workingFolder;



        // All connectors are off, so the database is reachable only in-process; transaction logs
        // rotate at 512 KiB and are kept for an hour, and the page cache is 512 MiB.
        managementService = new DatabaseManagementServiceBuilder( Paths.get(folder) )
                .setConfig( BoltConnector.enabled, false )
                .setConfig( HttpConnector.enabled, false )
                .setConfig( HttpsConnector.enabled, false )
                .setConfig( GraphDatabaseSettings.query_cache_size,50)
                .setConfig( GraphDatabaseSettings.logical_log_rotation_threshold,ByteUnit.kibiBytes(512))
                .setConfig( GraphDatabaseSettings.keep_logical_logs,"1 hours")
                .setConfig( GraphDatabaseSettings.check_point_interval_tx,10000)
                .setConfig( GraphDatabaseSettings.pagecache_memory,ByteUnit.mebiBytes(512))
                .setConfig( GraphDatabaseSettings.auth_enabled, false )
                .setConfig( GraphDatabaseSettings.udc_enabled, false )
                .setConfig( GraphDatabaseSettings.debug_log_enabled, DEBUG_LOG )
                .build();

         graphDb = managementService.database( "neo4j" );

         // Registered before the wait loop, so the DBMS is shut down at JVM exit even if startup
         // never completes.
         registerShutdownHook(managementService);

         // tries is checked before it is incremented, so there are up to 31 one-second waits;
         // after that the constructor returns anyway, leaving graphDb set but possibly
         // unavailable.
         int tries = 0;
         while (!graphDb.isAvailable())  {
            if (tries >30)  return;
            tries++;
            LOG.log(Level.INFO,"Waiting for store startup {0}s",tries);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt is logged and the loop keeps waiting.
                System.getLogger(Neo4jInstance.class.getName()).log(Level.ERROR, (String) null, ex);
            }
        }

    }

    public GraphDatabaseService getGraphDb()  {
        return graphDb;
    }

    public static Driver driver()  {

        // Connects to localhost over the neo4j protocol as user neo4j with an empty password; this
        // client is separate from the embedded database opened above.
        return GraphDatabase.driver( "neo4j://localhost", AuthTokens.basic( "neo4j", "" ) );
    }


    private static void registerShutdownHook( final DatabaseManagementService managementService )
    {
        Runtime.getRuntime().addShutdownHook( new Thread()
        {
            @Override
            public void run()
            {
                // Closes the database cleanly on normal JVM exit.
                managementService.shutdown();
            }
        } );
    }


}
