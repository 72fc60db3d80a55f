package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs, at start, what helps to tell why an agent misbehaves: its version, the memory and
 * processors it has, and the space left for its data.
 */
public class AgentDiagnostics {

    private static final Logger LOG = Logger.getLogger(AgentDiagnostics.class.getName());

    private static final long MB = 1024L * 1024L;

    public static void printDiagnostics() {
        Runtime rt = Runtime.getRuntime();
        File working = new File(WorkingFolder.getWorkingFolder());
        LOG.log(Level.INFO, "Agent version {0}", Version.getVersion());
        LOG.log(Level.INFO, "Processors {0}", rt.availableProcessors());
        LOG.log(Level.INFO, "Memory: max {0}MB, total {1}MB, free {2}MB",
                new Object[]{rt.maxMemory() / MB, rt.totalMemory() / MB, rt.freeMemory() / MB});
        LOG.log(Level.INFO, "Working folder {0}, {1}MB free",
                new Object[]{working.getAbsolutePath(), working.getUsableSpace() / MB});
    }
}
