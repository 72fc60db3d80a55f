package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * First run, login, token refresh and the login lockout, tried over HTTP against the running
 * manager. Failed logins are sent from their own loopback address (see {@link FromAddress}), as
 * the lockout also keys on the caller's IP.
 */
class AccessJobsTest extends ManagerTestBase {

    private static void signUp(String admin, String user, String pass) throws Exception {
        assertEquals("true", postJson("/api/users/sign-up", admin, "{\"user\":\"" + user + "\",\"pass\":\"" + pass
                + "\",\"hint\":\"h\",\"isAdmin\":false,\"isAuditor\":false}").body());
    }

    @Test
    void firstRunSetsTheAdministratorOnceOnly() throws Exception {
        if ("false".equals(get("/api/users/checkadminexists", null).body())) {
            assertEquals(200, postJson("/api/users/set-sysadmin-pass", null,
                    "{\"pass\":\"" + ADMIN_PASS + "\",\"hint\":\"test\"}").statusCode());
        }
        assertEquals("true", get("/api/users/checkadminexists", null).body());

        HttpResponse<String> again = postJson("/api/users/set-sysadmin-pass", null,
                "{\"pass\":\"Another#Pass99\",\"hint\":\"x\"}");
        assertEquals(400, again.statusCode());
        // the first password still holds
        assertNotNull(login(ADMIN, ADMIN_PASS));
    }

    @Test
    void loginGivesABearerTokenThatOpensTheApi() throws Exception {
        String token = adminToken();
        assertTrue(token.startsWith("Bearer "), token);
        HttpResponse<String> me = get("/api/users/user", token);
        assertEquals(200, me.statusCode());
        assertTrue(me.body().contains(ADMIN), me.body());
    }

    @Test
    void apiIsRefusedWithoutTokenOrWithABadOne() throws Exception {
        assertEquals(403, get("/api/users/userroles", null).statusCode());
        assertEquals(403, get("/api/users/userroles", "Bearer not.a.token").statusCode());
        String token = adminToken();
        String altered = token.substring(0, token.length() - 4) + "AAAA";
        assertEquals(403, get("/api/users/userroles", altered).statusCode());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        String user = "wrongpw_access";
        signUp(adminToken(), user, "Right#Pass1");
        FromAddress.Reply bad = FromAddress.login("127.0.0.21", uiPort, user, "Wrong#Pass1");
        assertEquals(401, bad.status());
        assertEquals("Bad Credentials", bad.body());
        assertEquals(401, FromAddress.login("127.0.0.21", uiPort, "nosuchuser_access", "x").status());
        assertNotNull(login(user, "Right#Pass1"));
    }

    @Test
    void refreshGivesANewWorkingToken() throws Exception {
        String token = adminToken();
        Thread.sleep(1100); // the expiry is kept in whole seconds
        HttpResponse<String> r = get("/api/token/refresh", token);
        assertEquals(200, r.statusCode());
        String fresh = "Bearer " + r.body();
        assertNotEquals(token, fresh);
        assertEquals(200, get("/api/users/userroles", fresh).statusCode());
        assertEquals(403, get("/api/token/refresh", null).statusCode());
    }

    @Test
    void repeatedFailedLoginsLockTheUserOut() throws Exception {
        String user = "lockout_access";
        String ip = "127.0.0.22";
        signUp(adminToken(), user, "Right#Pass1");
        // each failure adds 5 minutes to a clock that starts 15 minutes back: the fourth locks
        for (int i = 0; i < 4; i++) {
            assertEquals(401, FromAddress.login(ip, uiPort, user, "Wrong#Pass1").status());
        }
        FromAddress.Reply locked = FromAddress.login(ip, uiPort, user, "Right#Pass1");
        assertEquals(423, locked.status());
        assertTrue(locked.body().contains("blocked"), locked.body());
        // the name is locked from any address, the IP for any name
        assertEquals(423, FromAddress.login("127.0.0.23", uiPort, user, "Right#Pass1").status());
        assertEquals(423, FromAddress.login(ip, uiPort, ADMIN, ADMIN_PASS).status());
        assertNotNull(adminToken());
        long seconds = Long.parseLong(get("/api/users/locked/" + user, null).body());
        assertTrue(seconds > 200 && seconds <= 300, "locked for " + seconds);
    }

    @Test
    void aSuccessfulLoginClearsEarlierFailures() throws Exception {
        String user = "reset_access";
        String ip = "127.0.0.24";
        signUp(adminToken(), user, "Right#Pass1");
        for (int i = 0; i < 3; i++) {
            assertEquals(401, FromAddress.login(ip, uiPort, user, "Wrong#Pass1").status());
        }
        assertEquals(200, FromAddress.login(ip, uiPort, user, "Right#Pass1").status());
        for (int i = 0; i < 3; i++) {
            assertEquals(401, FromAddress.login(ip, uiPort, user, "Wrong#Pass1").status());
        }
        assertEquals(200, FromAddress.login(ip, uiPort, user, "Right#Pass1").status());
    }
}
