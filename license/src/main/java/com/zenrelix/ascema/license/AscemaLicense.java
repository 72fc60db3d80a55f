/*
 * Builds a license by storing string features through the inherited setFeature, then produces the
 * encoded text with encodeLicense. Typed setters turn their argument into a string first: dates go
 * through TimeHelper, the type through its enum name, and other values are stored as given, each
 * under a key from LicenseStrings. The key-loading constructor calls loadKey before any setter can
 * run, while the no-argument constructor loads nothing.
 */
package com.zenrelix.ascema.license;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;

public class AscemaLicense extends ReadonlyAscemaLicense {

    public AscemaLicense(File ringFile, String key) throws IOException, PGPException {
        loadKey(ringFile, key);
    }

    public AscemaLicense() {
    }

    public String getEncodedLicense(String password) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException, SignatureException {
        return encodeLicense(password);
    }

    /**
     * Each entry goes to setFeature as its raw string, so the map can also set keys that have
     * typed setters, such as FROM, without the TimeHelper conversion; a null map throws
     * NullPointerException.
     */
    public void setFeatures(Map<String,String> features) {
        features.keySet().forEach(s->{
            setFeature(s,features.get(s));
        });
    }

    public void setFrom(Date from) {
        setFeature(LicenseStrings.FROM, TimeHelper.dateToString(from));
    }

    public void setFromNow() {
        setFeature(LicenseStrings.FROM, TimeHelper.nowToString());
    }

    public void setUntil(Date until) {
        setFeature(LicenseStrings.UNTIL, TimeHelper.dateToString(until));
    }

    /**
     * toString on the enum gives the constant name, for example RELEASE, which getType in
     * ReadonlyAscemaLicense parses back with Enum.valueOf; a null type throws
     * NullPointerException.
     */
    public void setType(LicenseType type) {
        setFeature(LicenseStrings.TYPE, type.toString());
    }

    public void setCompany(String company) {
        setFeature(LicenseStrings.COMPANY, company);
    }

    public void setEmail(String email) {
        setFeature(LicenseStrings.EMAIL, email);
    }

    public void setId(String id) {
        setFeature(LicenseStrings.ID, id);
    }

    public void setRevokeUrl(String revokeUrl) {
        setFeature(LicenseStrings.REVOKE, revokeUrl);
    }

    public void setHwString(String hardwareString) {
        setFeature(LicenseStrings.HW_STRING, hardwareString);
    }

}
