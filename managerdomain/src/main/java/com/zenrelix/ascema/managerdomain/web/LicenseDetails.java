/*
 * Takes a read-only license and stores each of its values in a final field, giving a fixed,
 * serializable view for display. The license is read only inside the constructor; the getters
 * return the stored fields and never consult it again. Two values are converted on the way: the
 * license type becomes its string form, and the endpoint features become an int.
 */
package com.zenrelix.ascema.managerdomain.web;

import com.zenrelix.ascema.license.ReadonlyAscemaLicense;

import java.io.Serializable;
import java.util.Date;

/**
 * An object to display a user friendly view of the information stored inside the license
 */
public class LicenseDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String version;
    private final Date from;
    private final Date until;
    private final String type;
    private final long mbAllowed;
    private final String company;
    private final String plan;
    private final boolean canQuarantine;
    private final int numDataRooms;
    private final int numEndpoints;
    private final int numFileservers;
    private final int numAlfresco;
    private final int numO365;
    private final int numGoogle;
    private final int numAtlassian;
    private final int numSecondaryManagers;
    private final int endpointFeatures; // endpointfeatureflags as int
    private final String hwString;
    private final boolean isEnterprise;

    /**
     * Each license getter is called once here. If getType or getEndpointFeatures returns null,
     * calling a method on the result makes this constructor throw.
     */
    public LicenseDetails(ReadonlyAscemaLicense lic) {
        this.company = lic.getCompany();
        this.from = lic.getFrom();
        this.mbAllowed = lic.getMegabytesAllowed();
        this.plan = lic.getPlanTitle();
        // Only the toString text of the type is kept, not the type object.
        this.type = lic.getType().toString();
        this.until = lic.getUntil();
        this.version = lic.getVersion();
        this.canQuarantine = lic.getQuarantineActionAllowed();
        this.numDataRooms = lic.getNumDataRooms();
        this.hwString = lic.getHwString();
        this.isEnterprise = lic.getIsEnterprise();
        this.numEndpoints = lic.getNumEndpoints();
        this.numFileservers = lic.getNumFileserver();
        this.numAlfresco = lic.getNumAlfresco();
        this.numO365 = lic.getNumO365();
        this.numGoogle = lic.getNumGoogle();
        this.numAtlassian = lic.getNumAtlassian();
        this.numSecondaryManagers = lic.getNumSecondaryManager();
        // The int from getFlags is all that is kept of the endpoint features object.
        this.endpointFeatures = lic.getEndpointFeatures().getFlags();
    }

    public String getVersion() {
        return version;
    }

    public Date getFrom() {
        return from;
    }

    public Date getUntil() {
        return until;
    }

    public String getType() {
        return type;
    }

    public long getMbAllowed() {
        return mbAllowed;
    }

    public String getCompany() {
        return company;
    }

    public String getPlan() {
        return plan;
    }

    public boolean isCanQuarantine() {
        return canQuarantine;
    }

    public int getNumDataRooms() {
        return numDataRooms;
    }

    public String getHwString() {
        return hwString;
    }

    /**
     * Under the JavaBeans is-prefix rule for booleans, readers see this getter as the property
     * isEnterprise.
     */
    public boolean isIsEnterprise() {
        return isEnterprise;
    }

    public int getNumEndpoints() {
        return numEndpoints;
    }

    public int getEndpointFeatures() {
        return endpointFeatures;
    }

    public int getNumFileservers() {
        return numFileservers;
    }

    public int getNumSecondaryManagers() {
        return numSecondaryManagers;
    }

    public int getNumAlfresco() {
        return numAlfresco;
    }

    public int getNumO365() {
        return numO365;
    }

    public int getNumAtlassian() {
        return numAtlassian;
    }

    public int getNumGoogle() {
        return numGoogle;
    }
}
