package com.zenrelix.ascema.core.settings.deviceinfo;

import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsStaticData;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs, at start, what helps to tell why an agent misbehaves: its version, the memory and
 * processors it has, and the space left for its data; and gives the manager the same kind of
 * figures, the fixed ones once at registration and the live ones from time to time.
 */
public class AgentDiagnostics {

    private static final Logger LOG = Logger.getLogger(AgentDiagnostics.class.getName());

    /**
     * Figures are divided by this and truncated, e.g. 1,572,864 bytes is logged as 1MB.
     */
    private static final long MB = 1024L * 1024L;

    public static void printDiagnostics() {
        Runtime rt = Runtime.getRuntime();
        // getWorkingFolder also creates the folder, so getUsableSpace measures a path that exists.
        File working = new File(WorkingFolder.getWorkingFolder());
        LOG.log(Level.INFO, "Agent version {0}", Version.getVersion());
        LOG.log(Level.INFO, "Processors {0}", rt.availableProcessors());
        LOG.log(Level.INFO, "Memory: max {0}MB, total {1}MB, free {2}MB",
                new Object[]{rt.maxMemory() / MB, rt.totalMemory() / MB, rt.freeMemory() / MB});
        LOG.log(Level.INFO, "Working folder {0}, {1}MB free",
                new Object[]{working.getAbsolutePath(), working.getUsableSpace() / MB});
    }

    public static AgentDiagnosticsStaticData getStaticData() {
        // The machine's total memory and the agent's maximum heap are sent in bytes, not MB.
        return new AgentDiagnosticsStaticData(Version.getVersion(), System.getProperty("os.name", ""),
                System.getProperty("os.version", ""), System.getProperty("os.arch", ""),
                Integer.toString(Runtime.getRuntime().availableProcessors()), os().getTotalMemorySize(),
                Runtime.getRuntime().maxMemory());
    }

    /**
     * The load figures are the agent's own and the whole machine's CPU use, in percent; the
     * agent's free memory is what it may still take before reaching its maximum.
     */
    public static AgentDiagnosticsLiveData getLiveData() {
        Runtime rt = Runtime.getRuntime();
        double[] load = {percent(os().getProcessCpuLoad()), percent(os().getCpuLoad())};
        // Room left to grow plus room free in the current heap, e.g. max 512MB, total 256MB and
        // free 56MB give 312MB.
        return new AgentDiagnosticsLiveData(rt.maxMemory() - rt.totalMemory() + rt.freeMemory(),
                os().getFreeMemorySize(), load, ManagementFactory.getRuntimeMXBean().getUptime());
    }

    /**
     * The MXBean gives a fraction, or a negative value while it has no figure yet.
     */
    private static double percent(double fraction) {
        // A negative value becomes 0, e.g. -1 gives 0.0 and 0.37 gives 37.0.
        return Math.max(0, fraction) * 100.0;
    }

    private static com.sun.management.OperatingSystemMXBean os() {
        // The cast needs the JVM to provide the com.sun.management interface; otherwise it throws
        // ClassCastException.
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }
}
