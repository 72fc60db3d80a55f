package com.zenrelix.ascema.core.settings;

import java.io.File;
import java.nio.file.Paths;

/**
 * The agent's data folder (settings, logs, caches, quarantine...) and its subfolders.
 *
 * <p>The folder is {@code %ProgramData%\<company>\DiscoveryAgent} on Windows and
 * {@code /var/opt/<company>/discoveryagent} elsewhere, unless the system property
 * {@value #WORKING_FOLDER_PROPERTY} names another folder. It is worked out once, on first use,
 * so the company name must be set before that. Every getter creates its folder when missing.
 */
public class WorkingFolder {

    /**
     * System property naming a folder to use instead of the platform default, e.g. to run an
     * agent without write access to the default folder.
     */
    public static final String WORKING_FOLDER_PROPERTY = "ascema.agent.workingfolder";

    private static String shortCompanyName = "";
    private static String basePath = "";

    /**
     * Only takes effect before the working folder is first worked out.
     */
    public static synchronized void setShortCompanyName(String name) {
        shortCompanyName = name;
    }

    public static synchronized String getWorkingFolder() {
        if (basePath.isEmpty()) {
            String override = System.getProperty(WORKING_FOLDER_PROPERTY, "");
            if (!override.isEmpty()) {
                basePath = Paths.get(override).toAbsolutePath().toString();
            } else if (Platform.getPlatform().equals(Platform.WINDOWS)) {
                basePath = Paths.get(System.getenv("ProgramData"), shortCompanyName, "DiscoveryAgent").toString();
            } else {
                basePath = Paths.get("/var/opt", shortCompanyName, "discoveryagent").toString();
            }
        }
        // Checked on every call, so a deleted folder is made again.
        return makeFolder(basePath);
    }

    /**
     * Where native libraries are unpacked; the agent empties it at every start.
     */
    public static String getJniFolder() {
        return getSubFolder("jni");
    }

    public static String getPauseResumeFolder() {
        return getSubFolder("pauseresume");
    }

    public static String getQuarantineFolder() {
        return getSubFolder("quarantine");
    }

    static String getSubFolder(String name) {
        return makeFolder(getWorkingFolder() + File.separator + name);
    }

    private static String makeFolder(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }
}
