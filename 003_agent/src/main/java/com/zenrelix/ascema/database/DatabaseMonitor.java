package com.zenrelix.ascema.database;

import com.zenrelix.ascema.core.serverconnection.IServerConnection;

import java.util.logging.Logger;

/**
 * Answers the manager's database requests (test credentials, test a query) and reports the
 * database drivers the agent has. Not yet written: the database search issue completes it.
 */
public class DatabaseMonitor {

    private static final Logger LOG = Logger.getLogger(DatabaseMonitor.class.getName());

    public DatabaseMonitor(IServerConnection serverConnection) {
    }

    public void init() {
        LOG.info("Database search is not supported by this agent yet");
    }

    public void stop() {
    }
}
