package com.zenrelix.ascema.database.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The job runner of a Database search agent. Not yet written: the database search issue completes it. Until then a
 * job sent to it fails, and the manager is told so.
 */
public class DatabaseSearchJobRunner extends BaseJobRunner {

    private static final Logger LOG = Logger.getLogger(DatabaseSearchJobRunner.class.getName());

    public DatabaseSearchJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        LOG.log(Level.WARNING, "Database search jobs are not supported by this agent yet: {0}", job.getDisplayName());
        notifyFailed(null, "Database search jobs are not supported by this agent yet");
    }
}
