/*
 * Checks the licence routes of a running manager that has no key ring, so every licence offered is
 * refused and the unlicensed limits stay in force. The tests offer a signed-looking text, a plain
 * key=value text and a multipart upload of the file. After each refusal, assertNothingInstalled
 * confirms that nothing was stored, either through the routes or as a file in the working folder.
 * A separate test fixes which routes need an admin, which any logged-in role may read and which
 * are open without a token.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The /api/admin/license jobs over HTTP against the running manager. No key ring ships, so the
 * manager runs on the unlicensed limits and every licence text offered to it is refused.
 */
class LicenceJobsTest extends ManagerTestBase {

    /** Looks like a signed licence, but no key ring of the manager has signed it. */
    private static final String FOREIGN_LICENCE = "-----BEGIN PGP MESSAGE-----\n"
            + "Version: BCPG v1.70\n\n"
            + "owJ4nJvAy8zAxLjI8MvmSWFOZZ6M7PqRcpFdeUWZJak5iQUl+kUZeaklqcUlmXnp\n"
            + "=tq5e\n"
            + "-----END PGP MESSAGE-----\n";

    /**
     * The licence file's path in the working folder; the refusal tests require that it does not
     * exist afterwards.
     */
    private static final Path LICENCE_FILE = Path.of(WorkingFolder.getWorkingFolder(), "ascemalicense.txt");

    @Test
    void withoutALicenceTheUnlicensedLimitsApply() throws Exception {
        String admin = adminToken();
        // 204 means there is no licence content to return.
        assertEquals(204, get("/api/admin/license/license", admin).statusCode());
        // The exists flag is read without any token.
        assertEquals("false", get("/api/admin/license/exists", null).body());
        assertEquals("false", get("/api/admin/license/expired", admin).body());
        // The unlicensed limits: three endpoint agents, one file server, one of each of the four
        // connector kinds and no secondary managers.
        Map<String, String> limits = Map.of("getmaxendpointagents", "3", "getmaxfileservers", "1",
                "getmaxalfresco", "1", "getmaxo365", "1", "getmaxgoogle", "1", "getmaxatlassian", "1",
                "getmaxsecondarymanagers", "0");
        for (Map.Entry<String, String> e : limits.entrySet()) {
            assertEquals(e.getValue(), get("/api/admin/license/" + e.getKey(), admin).body(), e.getKey());
        }
        // Without a licence, each of the four connector flags answers true, even with no token.
        for (String flag : new String[]{"alfrescoenabled", "o365enabled", "googleenabled", "atlassianenabled"}) {
            assertEquals("true", get("/api/admin/license/" + flag, null).body(), flag);
        }
        assertEquals("true", get("/api/admin/license/fileserverenabled", admin).body());
    }

    @Test
    void aLicenceAsTextThatTheKeyRingDidNotSignIsRefused() throws Exception {
        String admin = adminToken();
        assertEquals("false", postForm("/api/admin/license/asstring", admin,
                Map.of("license", FOREIGN_LICENCE)).body());
        // An unsigned plain key=value text is refused as well.
        assertEquals("false", postForm("/api/admin/license/asstring", admin,
                Map.of("license", "NUM_ENDPOINTS=1000")).body());
        assertNothingInstalled(admin);
    }

    @Test
    void aLicenceFileThatTheKeyRingDidNotSignIsRefused() throws Exception {
        String admin = adminToken();
        // The multipart body is built by hand with CRLF line ends. The closing boundary carries a
        // trailing "--", and the licence is posted as a file part named "file".
        String boundary = "licenceboundary42";
        String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"ascemalicense.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + FOREIGN_LICENCE + "\r\n"
                + "--" + boundary + "--\r\n";
        var r = send("POST", "/api/admin/license/asfile", admin, "multipart/form-data; boundary=" + boundary, body);
        // The upload itself succeeds with 200; the refusal shows only in the "false" body.
        assertEquals(200, r.statusCode());
        assertEquals("false", r.body());
        assertNothingInstalled(admin);
    }

    @Test
    void onlyAnAdminInstallsOrReadsTheLimits() throws Exception {
        String admin = adminToken();
        // A non-admin user for the role checks; the sign-up answer is not checked, only the login
        // that follows.
        postJson("/api/users/sign-up", admin, "{\"user\":\"basic_licence\",\"pass\":\"Pass#Licence1\","
                + "\"hint\":\"h\",\"isAdmin\":false,\"isAuditor\":false}");
        String basic = login("basic_licence", "Pass#Licence1");
        // Installing needs an admin: a basic user and a request with no token are both answered
        // with 403.
        assertEquals(403, postForm("/api/admin/license/asstring", basic,
                Map.of("license", FOREIGN_LICENCE)).statusCode());
        assertEquals(403, postForm("/api/admin/license/asstring", null,
                Map.of("license", FOREIGN_LICENCE)).statusCode());
        assertEquals(403, get("/api/admin/license/getmaxendpointagents", basic).statusCode());
        assertEquals(403, get("/api/admin/license/license", null).statusCode());
        // the expiry flag and file-server flag are open to any role, the "exists" flag to all
        assertEquals("false", get("/api/admin/license/expired", basic).body());
        // The file-server flag answers true for a basic user, as it does for the admin.
        assertEquals("true", get("/api/admin/license/fileserverenabled", basic).body());
        // Without a token, even the expiry flag is refused, unlike the exists flag.
        assertEquals(403, get("/api/admin/license/expired", null).statusCode());
    }

    /**
     * Repeats the unlicensed checks that a refused licence must leave in place: exists is false,
     * there is no content, the agent limit is 3 and no licence file exists.
     */
    private static void assertNothingInstalled(String admin) throws Exception {
        assertEquals("false", get("/api/admin/license/exists", null).body());
        assertEquals(204, get("/api/admin/license/license", admin).statusCode());
        assertEquals("3", get("/api/admin/license/getmaxendpointagents", admin).body());
        assertFalse(Files.exists(LICENCE_FILE), LICENCE_FILE.toString());
    }
}
