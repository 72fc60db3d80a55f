/*
 * Reads a license's features and converts them to typed values. Both public constructors first
 * load the bundled pubring.gpg key ring from resources together with the digest array, then pass
 * the license text to setLicenseEncoded, either from a file with the UTF-8 charset name or from a
 * string. Each typed getter looks up its LicenseStrings key through getFeature and falls back to a
 * fixed default when the key is absent: empty string, zero, false, or null for dates and enums. A
 * value that is present but malformed is not caught and makes the parsing getters throw.
 */
package com.zenrelix.ascema.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

import org.bouncycastle.openpgp.PGPException;

public class ReadonlyAscemaLicense extends License {
    // Checksum handed over when loading the bundled public key ring
    byte[] digest = new byte[]{
            1, 114, 111, 108, -125, -118, -126, 57, -119, 109, 118, 39, 44, -4, 96, -29, 106, -127, 25, 119, -17, -79, -35, -45, -62, -109, 6, -51, 6, 76, -121, 48, 51, -80, -101, -107, 88, 79, -2, -14, -73, 67, 113, -31, 44, -117, 40, -93, -64, -124, 40, 119, 109, 76, -51, 16, -46, -118, 119, -101, 15, -111, -23, 109
    };

    public ReadonlyAscemaLicense(File licenseFile) throws IOException, FileNotFoundException, PGPException {
        super();
        loadKeyRingFromResource("pubring.gpg",digest);
        setLicenseEncoded(licenseFile, StandardCharsets.UTF_8.toString());

    }

    public ReadonlyAscemaLicense(String licenseFileContent) throws IOException, FileNotFoundException, PGPException {
        super();
        loadKeyRingFromResource("pubring.gpg",digest);
        // The string is turned into UTF-8 bytes so it can go through the stream overload, matching
        // the charset the file constructor names.
        setLicenseEncoded(new ByteArrayInputStream(licenseFileContent.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Loads neither a key ring nor a license; the AscemaLicense constructors reach this one and
     * load their own key instead.
     */
    protected ReadonlyAscemaLicense() { }

    public String getStringFeature(String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return opt.get();
        }
        return "";
    }

    /**
     * Only an absent key gives 0; a present value that is not a number, such as "10MB", makes
     * Long.parseLong throw NumberFormatException.
     */
    public Long getLongFeature(String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return Long.parseLong(opt.get());
        }
        return 0L;
    }

    /**
     * Integer.parseInt also throws for values outside int range, such as "3000000000", even though
     * they are valid digits.
     */
    public Integer getIntFeature(String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return Integer.parseInt(opt.get());
        }
        return 0;
    }

    /**
     * Boolean.parseBoolean never throws: only "true" in any letter case gives true, so "yes" or
     * "1" read as false, the same as a missing key.
     */
    public Boolean getBooleanFeature(String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return Boolean.parseBoolean(opt.get());
        }
        return false;
    }


    /**
     * Unlike the numeric getters, a missing key gives null, so callers of getFrom and getUntil
     * must check for null before comparing dates.
     */
    public Date getDateFeature(String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return TimeHelper.stringToDate(opt.get());
        }
        return null;
    }

    /**
     * Enum.valueOf needs the exact constant name, so a stored "release" for LicenseType throws
     * IllegalArgumentException.
     */
    public <E extends Enum<E>> E getEnumFeature(Class<E> en, String feature) {
        Optional<String> opt = getFeature(feature);
        if (opt.isPresent()) {
            return Enum.valueOf(en,opt.get());
        }
        return null;
    }

    public String getVersion() {
        return getStringFeature(LicenseStrings.VERSION);
    }

    public Date getFrom() {
        return getDateFeature(LicenseStrings.FROM);
    }

    public Date getUntil() {
        return getDateFeature(LicenseStrings.UNTIL);
    }

    public LicenseType getType() {
        return getEnumFeature(LicenseType.class,LicenseStrings.TYPE);
    }

    public Long getMegabytesAllowed() {
        return getLongFeature(LicenseStrings.MBALLOWED);
    }

    public Integer getNumDataRooms() {
        return getIntFeature(LicenseStrings.NUM_DATA_ROOMS);
    }

    public Integer getNumEndpoints() {
        return getIntFeature(LicenseStrings.NUM_ENDPOINTS);
    }

    public Integer getNumFileserver() {
        return getIntFeature(LicenseStrings.NUM_FILESERVERS);
    }

    public Integer getNumAlfresco() {
        return getIntFeature(LicenseStrings.NUM_ALFRESCO);
    }

    public Integer getNumO365() {
        return getIntFeature(LicenseStrings.NUM_O365);
    }

    public Integer getNumGoogle() {
        return getIntFeature(LicenseStrings.NUM_GOOGLE);
    }

    public Integer getNumAtlassian() {
        return getIntFeature(LicenseStrings.NUM_ATLASSIAN);
    }

    public Integer getNumSecondaryManager() {
        return getIntFeature(LicenseStrings.NUM_SECONDARY_MANAGERS);
    }

    /**
     * A missing key gives flags 0, so hasFeature is false for any nonzero feature; a stored "5"
     * turns on WMD and EP_PROTECT.
     */
    public EndpointFeatures getEndpointFeatures() {
        return new EndpointFeatures(getIntFeature(LicenseStrings.ENDPOINTS_FEATURES));
    }

    public Boolean getQuarantineActionAllowed() {
        return getBooleanFeature(LicenseStrings.CAN_QUARANTINE);
    }

    public Boolean getIsEnterprise() {
        return getBooleanFeature(LicenseStrings.ENTERPRISE);
    }

    /**
     * The string getters return "" when the key is absent, so an empty result cannot tell a
     * missing feature from one stored as an empty string.
     */
    public String getCompany() {
        return getStringFeature(LicenseStrings.COMPANY);
    }

    public String getEmail() {
        return getStringFeature(LicenseStrings.EMAIL);
    }

    public String getId() {
        return getStringFeature(LicenseStrings.ID);
    }

    public String getRevokeUrl() {
        return getStringFeature(LicenseStrings.REVOKE);
    }

    public String getPlanTitle() {
        return getStringFeature(LicenseStrings.PLAN_NAME);
    }

    public String getHwString() {
        return getStringFeature(LicenseStrings.HW_STRING);
    }
}
