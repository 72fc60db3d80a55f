/*
 * Holds endpoint capabilities as bits of one int, with each constant a distinct power of two so
 * features combine with bitwise OR; ReadonlyAscemaLicense builds one from the stored
 * ENDPOINT_FEATURES number.
 */
package com.zenrelix.ascema.license;

public class EndpointFeatures {
    public static final int WMD = 1;
    public static final int FILESERVER = 2;
    public static final int EP_PROTECT = 4;
    public static final int ENTERPRISE_INTERGRATION = 8;
    public static final int ALFRESCO_INTEGRATION = 16;
    public static final int O365_INTEGRATION = 32;
    public static final int GOOGLE_INTEGRATION = 64;

    private int flags;

    public EndpointFeatures() {
        this.flags = 0;
    }

    public EndpointFeatures(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public int setFeature(int feature) {
        flags |= feature;
        return flags;
    }

    public int removeFeature(int feature) {
        if (hasFeature(feature)) {
            flags &= ~feature;
        }
        return flags;
    }

    /**
     * True only if every bit of the argument is set: flags 5 with feature 4 gives true, but with
     * feature 6 gives false because 5 & 6 is 4.
     */
    public boolean hasFeature(int feature) {
        return (flags & feature) == feature;
    }

}
