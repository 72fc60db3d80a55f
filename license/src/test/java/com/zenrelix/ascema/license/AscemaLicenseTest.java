/*
 * Tests the licence classes. ReadonlyAscemaLicense refuses plain key=value text and an armoured
 * block that does not verify. AscemaLicense reads features back as typed values, with defaults for
 * features that were never set.
 */
package com.zenrelix.ascema.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AscemaLicenseTest {

    @Test
    void unsignedOrTamperedLicenceTextIsRefused() {
        // An armoured block whose content is not a licence signed with the expected key.
        String armoured = "-----BEGIN PGP MESSAGE-----\n\nowGbwMvMwCF4aHz0\n-----END PGP MESSAGE-----\n";
        assertThrows(Exception.class, () -> new ReadonlyAscemaLicense("TYPE=FULL\nNUM_ENDPOINTS=1000\n"));
        assertThrows(Exception.class, () -> new ReadonlyAscemaLicense(armoured));
    }

    @Test
    void featuresReadBackAsTheirTypes() {
        AscemaLicense lic = new AscemaLicense();
        // A fixed instant with milliseconds, so the check shows the start date keeps millisecond
        // precision.
        Date from = new Date(1_700_000_000_123L);
        lic.setFrom(from);
        lic.setType(LicenseType.values()[0]);
        lic.setFeature(LicenseStrings.NUM_ENDPOINTS, "25");
        lic.setFeature(LicenseStrings.ENDPOINTS_FEATURES,
                Integer.toString(EndpointFeatures.WMD | EndpointFeatures.EP_PROTECT));
        lic.setFeature(LicenseStrings.CAN_QUARANTINE, "TRUE");

        assertEquals(from, lic.getFrom());
        // Features that were never set give null for the end date, 0 for counts and an empty
        // company name.
        assertNull(lic.getUntil());
        assertEquals(LicenseType.values()[0], lic.getType());
        assertEquals(25, lic.getNumEndpoints());
        assertEquals(0, lic.getNumO365());
        assertEquals("", lic.getCompany());
        assertTrue(lic.getQuarantineActionAllowed());
        EndpointFeatures features = lic.getEndpointFeatures();
        // A combined mask is reported only when every bit in it is licensed: WMD and EP_PROTECT
        // were set, FILESERVER was not.
        assertTrue(features.hasFeature(EndpointFeatures.WMD | EndpointFeatures.EP_PROTECT));
        assertFalse(features.hasFeature(EndpointFeatures.WMD | EndpointFeatures.FILESERVER));
        lic.setFeature(LicenseStrings.NUM_ENDPOINTS, "many");
        // The count is parsed when read, so a non-numeric value fails at the getter with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, lic::getNumEndpoints);
    }
}
