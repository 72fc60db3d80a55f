/*
 * Wraps a ReadonlyAscemaLicense given at construction.
 */
package com.zenrelix.ascema.managerevents;

import com.zenrelix.ascema.license.ReadonlyAscemaLicense;

public class LicenseChangeEvent {
    /**
     * Not final or private, so code in this package can reassign it after construction.
     */
    ReadonlyAscemaLicense license;

    public LicenseChangeEvent(ReadonlyAscemaLicense ld) {
        this.license = ld;
    }

    public ReadonlyAscemaLicense getLicense() {
        return license;
    }
}
