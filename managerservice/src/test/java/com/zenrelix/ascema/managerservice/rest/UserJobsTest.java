/*
 * Checks the user endpoints of a running manager over HTTP: sign-up, name checks, roles,
 * passwords, hints, lockouts, deletion and notifications. Each test has the administrator token
 * from adminToken create its own user, then logs that user in to get the token a basic user would
 * hold. User names match without regard to case: a user signed up as Signup_Users is checked,
 * logged in and deleted as signup_users. The hint and lock tests go through FromAddress, each with
 * its own loopback address.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerdomain.web.UserRole;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.google.gson.Gson;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The /api/users jobs over HTTP against the running manager, each as an administrator and, where
 * the rules differ, as a basic user.
 */
class UserJobsTest extends ManagerTestBase {

    /**
     * Finds the first numeric "id" field in a JSON reply, allowing spaces around the colon; group
     * 1 holds the digits.
     */
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    /**
     * Posts a sign-up whose hint is "hint of " followed by the user name, which lets the hint test
     * know what to expect. Values are joined into the JSON as they stand, so the names and
     * passwords used here contain no quotes.
     */
    private static HttpResponse<String> signUp(String token, String user, String pass, boolean admin)
            throws Exception {
        return postJson("/api/users/sign-up", token, "{\"user\":\"" + user + "\",\"pass\":\"" + pass
                + "\",\"hint\":\"hint of " + user + "\",\"isAdmin\":" + admin + ",\"isAuditor\":false}");
    }

    /**
     * Parses the user list into UserRole objects with Gson and returns the one whose name equals
     * user exactly, case included. When none matches, orElseThrow fails the test with
     * NoSuchElementException.
     */
    private static UserRole role(String json, String user) {
        return Arrays.stream(new Gson().fromJson(json, UserRole[].class))
                .filter(r -> r.getUsername().equals(user)).findFirst().orElseThrow();
    }

    @Test
    void adminSignsUpAUserWhoCanLogIn() throws Exception {
        String admin = adminToken();
        assertEquals("true", signUp(admin, "Signup_Users", "Pass#Signup1", false).body());
        // The same name in lower case counts as taken, so this second sign-up answers "false".
        assertEquals("false", signUp(admin, "signup_users", "Pass#Other1", false).body());
        assertEquals("true", get("/api/users/check/signup_users", admin).body());
        assertEquals("false", get("/api/users/check/nobody_users", admin).body());
        assertNotNull(login("signup_users", "Pass#Signup1"));
    }

    @Test
    void onlyAnAdminSignsUpChecksOrDeletesUsers() throws Exception {
        String admin = adminToken();
        signUp(admin, "basic_users", "Pass#Basic1", false);
        String basic = login("basic_users", "Pass#Basic1");
        // A basic user's token, like no token at all, gets 403 from every admin-only user endpoint
        // below.
        assertEquals(403, signUp(basic, "sneaky_users", "Pass#Sneaky1", true).statusCode());
        assertEquals(403, signUp(null, "sneaky_users", "Pass#Sneaky1", true).statusCode());
        assertEquals(403, get("/api/users/check/basic_users", basic).statusCode());
        assertEquals(403, send("DELETE", "/api/users/delete/basic_users", basic, null, null).statusCode());
        assertEquals(403, postJson("/api/users/setuserrole", basic,
                "{\"username\":\"basic_users\",\"isAdmin\":true,\"isAuditor\":false}").statusCode());
        assertEquals(403, get("/api/users/userroles", basic).statusCode());
    }

    @Test
    void listsUsersWithTheirRoles() throws Exception {
        String admin = adminToken();
        signUp(admin, "List_Users", "Pass#List1", false);
        HttpResponse<String> r = get("/api/users/userroles", admin);
        assertEquals(200, r.statusCode());
        UserRole listed = role(r.body(), "List_Users");
        // A new user holds neither role, while the built-in ADMIN shows as admin.
        assertFalse(listed.isIsAdmin() || listed.isIsAuditor(), r.body());
        assertTrue(role(r.body(), ADMIN).isIsAdmin(), r.body());
    }

    @Test
    void setARoleWhichTheNextLoginCarries() throws Exception {
        String admin = adminToken();
        signUp(admin, "role_users", "Pass#Role1", false);
        // A basic user is refused the admin license endpoint. Once the user is made admin, the
        // token from a new login gets through with 200.
        assertEquals(403, get("/api/admin/license/getmaxendpointagents", login("role_users", "Pass#Role1"))
                .statusCode());
        assertEquals("true", postJson("/api/users/setuserrole", admin,
                "{\"username\":\"role_users\",\"isAdmin\":true,\"isAuditor\":false}").body());
        assertTrue(role(get("/api/users/userroles", admin).body(), "role_users").isIsAdmin());
        assertEquals(200, get("/api/admin/license/getmaxendpointagents", login("role_users", "Pass#Role1"))
                .statusCode());
        // Setting the role of a user who does not exist answers "false" rather than an error
        // status.
        assertEquals("false", postJson("/api/users/setuserrole", admin,
                "{\"username\":\"nobody_users\",\"isAdmin\":true,\"isAuditor\":false}").body());
    }

    @Test
    void aUserChangesTheirOwnPasswordKnowingTheOldOne() throws Exception {
        signUp(adminToken(), "change_users", "Pass#Change1", false);
        String token = login("change_users", "Pass#Change1");
        // A wrong old password answers "false" and leaves the password unchanged. The next call
        // still passes Pass#Change1 as the old password, and it sets the new password and hint.
        assertEquals("false", postJson("/api/users/changepwd", token,
                "{\"old\":\"Not#TheOld1\",\"pass\":\"Pass#Change2\",\"hint\":\"second\"}").body());
        assertEquals("true", postJson("/api/users/changepwd", token,
                "{\"old\":\"Pass#Change1\",\"pass\":\"Pass#Change2\",\"hint\":\"second\"}").body());
        assertNotNull(login("change_users", "Pass#Change2"));
        // The hint is read with no token at all.
        assertEquals("second", get("/api/users/hint/change_users", null).body());
    }

    @Test
    void anAdminSetsAnyPasswordAndABasicUserCannot() throws Exception {
        String admin = adminToken();
        signUp(admin, "setpw_users", "Pass#Setpw1", false);
        signUp(admin, "other_users", "Pass#Other1", false);
        String basic = login("other_users", "Pass#Other1");
        String req = "{\"user\":\"setpw_users\",\"pass\":\"Pass#Setpw2\",\"hint\":\"set by admin\","
                + "\"isAdmin\":false,\"isAuditor\":false}";
        // A basic user gets "false" here rather than 403, and the target user's old password still
        // works afterwards.
        assertEquals("false", postJson("/api/users/setpw", basic, req).body());
        assertNotNull(login("setpw_users", "Pass#Setpw1"));
        assertEquals("true", postJson("/api/users/setpw", admin, req).body());
        assertNotNull(login("setpw_users", "Pass#Setpw2"));
        assertEquals("set by admin", get("/api/users/hint/setpw_users", null).body());
    }

    @Test
    void theHintIsOpenButRateLimitedPerHost() throws Exception {
        signUp(adminToken(), "hint_users", "Pass#Hint1", false);
        String ip = "127.0.0.31";
        // Five hint requests from one address all succeed.
        for (int i = 0; i < 5; i++) {
            FromAddress.Reply r = FromAddress.send(ip, uiPort, "GET", "/api/users/hint/hint_users", null, null);
            assertEquals(200, r.status());
            assertEquals("hint of hint_users", r.body());
        }
        // A sixth request from the same address gets an empty body instead of the hint. A user who
        // does not exist also gets an empty body; that request uses a different address, so the
        // limit reached above cannot be the cause.
        assertEquals("", FromAddress.send(ip, uiPort, "GET", "/api/users/hint/hint_users", null, null).body());
        assertEquals("", FromAddress.send("127.0.0.32", uiPort, "GET", "/api/users/hint/nobody_users", null, null)
                .body());
    }

    @Test
    void seeALock() throws Exception {
        signUp(adminToken(), "locked_users", "Pass#Locked1", false);
        // An unlocked user reads as "0", and the locked endpoint needs no token.
        assertEquals("0", get("/api/users/locked/locked_users", null).body());
        // Four wrong logins from one address are enough here to lock the user, after which the
        // endpoint reports a positive number of seconds.
        for (int i = 0; i < 4; i++) {
            FromAddress.login("127.0.0.33", uiPort, "locked_users", "Wrong#Pass1");
        }
        long seconds = Long.parseLong(get("/api/users/locked/locked_users", null).body());
        assertTrue(seconds > 0, "locked for " + seconds);
    }

    @Test
    void deleteAUser() throws Exception {
        String admin = adminToken();
        signUp(admin, "Delete.Me_users", "Pass#Delete1", false);
        // Deleting accepts the name in any case. Afterwards the name is free, login returns null,
        // and a second delete answers "false".
        assertEquals("true", send("DELETE", "/api/users/delete/delete.me_users", admin, null, null).body());
        assertEquals("false", get("/api/users/check/delete.me_users", admin).body());
        assertNull(login("delete.me_users", "Pass#Delete1"));
        assertEquals("false", send("DELETE", "/api/users/delete/delete.me_users", admin, null, null).body());
    }

    @Test
    void readAndClearNotifications() throws Exception {
        // Sign-up leaves a welcome notification that carries the name with its original case.
        signUp(adminToken(), "Notes_Users", "Pass#Notes1", false);
        String token = login("notes_users", "Pass#Notes1");
        HttpResponse<String> list = get("/api/users/notifications", token);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("Welcome Notes_Users!"), list.body());
        assertTrue(list.body().contains("\"readbyuser\":false"), list.body());
        // Takes the first id in the list, which belongs to the welcome notification, the only one
        // this new user has.
        Matcher m = ID.matcher(list.body());
        assertTrue(m.find(), list.body());
        String id = m.group(1);

        assertEquals("true", send("PATCH", "/api/users/notifications/read?notificationid=" + id, token, null, null)
                .body());
        assertTrue(get("/api/users/notifications", token).body().contains("\"readbyuser\":true"));
        assertEquals("true", send("POST", "/api/users/notifications/delete?notificationid=" + id, token, null, null)
                .body());
        assertEquals("[]", get("/api/users/notifications", token).body());
        // Once deleted, the notification can no longer be marked read, so the call answers
        // "false".
        assertEquals("false", send("PATCH", "/api/users/notifications/read?notificationid=" + id, token, null,
                null).body());
        // Deleting all answers "true" even when nothing is left.
        assertEquals("true", send("DELETE", "/api/users/notifications/deleteall", token, null, null).body());
        assertEquals(403, get("/api/users/notifications", null).statusCode());
        // Notifications belong to a single user, so the admin's list does not show this user's
        // welcome.
        assertFalse(get("/api/users/notifications", adminToken()).body().contains("Welcome Notes_Users!"));
    }
}
