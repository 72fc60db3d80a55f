package com.zenrelix.ascema.core.settings;

/**
 * The agent's version, as the manager shows it.
 */
public class Version {

    /**
     * Used when the classes do not come from a jar whose manifest gives a version, e.g. when run
     * from a build folder.
     */
    static final String DEVELOPMENT_VERSION = "dev";

    public static String getVersion() {
        // The manifest's Implementation-Version entry; an empty value is treated the same as a
        // missing one.
        String v = Version.class.getPackage().getImplementationVersion();
        if (v == null || v.isEmpty()) {
            return DEVELOPMENT_VERSION;
        }
        return v;
    }
}
