/*
 * Works out the operating system once from the os.name system property and keeps it; getDiagnostic
 * adds the OS version, architecture and Java runtime to it for one log line.
 */
package com.zenrelix.ascema.core.settings;

/**
 * The operating system the agent runs on.
 */
public enum Platform {

    WINDOWS, OSX, LINUX, UNIX, OTHER;

    /**
     * Null until the first getPlatform call, and only read and written inside that synchronized
     * method.
     */
    private static Platform detected = null;

    public static synchronized Platform getPlatform() {
        if (detected == null) {
            String os = System.getProperty("os.name");

            // The tests run in order and the first substring match wins, e.g. "Mac OS X" gives
            // OSX; a name that matches none gives OTHER.
            if (os.contains("Windows")) {
                detected = WINDOWS;
            } else if (os.contains("Mac")) {
                detected = OSX;
            } else if (os.contains("Linux")) {
                detected = LINUX;
            } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                detected = UNIX;
            } else {
                detected = OTHER;
            }
        }
        return detected;
    }

    /**
     * One log line describing the platform and the Java runtime.
     */
    public static String getDiagnostic() {
        return "Platform " + getPlatform()
                + " (" + System.getProperty("os.name")
                + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch")
                + "), Java " + System.getProperty("java.version")
                + " " + System.getProperty("java.vendor");
    }
}
