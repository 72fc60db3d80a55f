/*
 * Holds the key names under which license features are written and read, shared by the setters in
 * AscemaLicense and the getters in ReadonlyAscemaLicense so both sides use the same string for
 * each feature.
 */
package com.zenrelix.ascema.license;

public class LicenseStrings {
    public static final String VERSION = "VERSION";
    public static final String FROM = "FROM";
    public static final String UNTIL = "UNTIL";
    public static final String TYPE = "TYPE";
    public static final String MBALLOWED = "MBALLOWED";
    public static final String COMPANY = "COMPANY";
    public static final String EMAIL = "EMAIL";
    public static final String ID = "ID";
    public static final String REVOKE = "REVOKE";
    public static final String PLAN_NAME = "PLAN_NAME";
    public static final String CAN_QUARANTINE = "CAN_QUARANTINE";

    public static final String NUM_DATA_ROOMS = "NUM_DATA_ROOMS";
    public static final String NUM_ENDPOINTS = "NUM_ENDPOINTS";
    public static final String NUM_FILESERVERS = "NUM_FILESERVERS";
    public static final String NUM_ALFRESCO = "NUM_ALFRESCO";
    public static final String NUM_O365 = "NUM_O365";
    public static final String NUM_GOOGLE = "NUM_GOOGLE";
    public static final String NUM_ATLASSIAN = "NUM_ATLASSIAN";
    /**
     * The key stored in a license is this string value, not the constant's name, so changing the
     * value would make licenses written earlier read back as 0 endpoint features.
     */
    public static final String ENDPOINTS_FEATURES = "ENDPOINT_FEATURES";

    public static final String HW_STRING = "HW_STRING";

    public static final String ENTERPRISE = "ENTERPRISE";

    public static final String NUM_SECONDARY_MANAGERS = "NUM_SECONDARY_MANAGERS";

}
