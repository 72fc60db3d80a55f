/*
 * Starts managers against a PostgreSQL database whose credentials come from a secrets endpoint
 * running as a separate Java process, then checks that jobs land in that database.
 * startSecretsEndpoint runs first. It skips the class unless PostgreSQL is selected, reads the
 * database settings and writes the secrets file the endpoint serves. Each test starts a manager
 * through start, with its own dbcredentials.txt lines and signing key, signs up a user and finds
 * it over JDBC. One test leaves the file's credentials blank, so only the endpoint supplies them;
 * the other signs with a different key, so the endpoint refuses and the file's credentials are
 * used.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zenrelix.ascema.managerservice.ManagerProcess;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The manager on a configured PostgreSQL database, its credentials read from the secrets endpoint
 * (the CSM stand-in) that dbcredentials.txt names, or from the file itself when the endpoint refuses
 * the login. Runs only with ASCEMA_TEST_DB=postgres and
 * ASCEMA_TEST_DB_URL, _USER, _PASSWORD naming a database of its own (.ci/run gives them); skipped
 * otherwise.
 */
class ManagerDatabaseJobsTest {

    /**
     * A system property wins over the environment. The environment name is the property
     * upper-cased with dots turned into underscores, so ascema.test.db.url is read as
     * ASCEMA_TEST_DB_URL. def is returned when neither is set.
     */
    private static String setting(String name, String def) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null ? def : value;
    }

    /**
     * Shared by every test and filled once in startSecretsEndpoint; the tests connect with them
     * directly to inspect the database.
     */
    private static String url;
    private static String user;
    private static String pwd;
    private static Process csm;
    private static int csmPort;

    @BeforeAll
    static void startSecretsEndpoint() throws Exception {
        // assumeTrue marks the class as skipped, not failed, when the setting is not postgres. csm
        // then stays null, which stopSecretsEndpoint allows for.
        assumeTrue("postgres".equalsIgnoreCase(setting("ascema.test.db", "")), "no PostgreSQL given");
        url = setting("ascema.test.db.url", "jdbc:postgresql://127.0.0.1:5432/ascemamanager");
        user = setting("ascema.test.db.user", "ascema");
        pwd = setting("ascema.test.db.password", "ascema");
        Path dir = Files.createTempDirectory("ascema-csm");
        csmPort = ManagerProcess.freePort();
        // The file holds the access key, secret, role and server id the endpoint checks a login
        // against, and, under the secret path the manager asks for, the database url, user and
        // password. The values are spliced in unescaped, so they must not contain quotes.
        Files.writeString(dir.resolve("csm.json"), "{\"accessKeyId\":\"AKIDASCEMATEST\",\"secretAccessKey\":\"csm-test-secret\","
                + "\"role\":\"ascema-manager\",\"serverId\":\"ascema-test\",\"secrets\":{\"/v1/secret/data/ascema/db\":"
                + "{\"url\":\"" + url + "\",\"user\":\"" + user + "\",\"pwd\":\"" + pwd + "\"}}}");
        // Runs the endpoint in a new JVM from this JVM's own java binary and class path. Output
        // and errors both go to csm.log in the temporary folder.
        csm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "com.zenrelix.ascema.stubs.csm.CsmSecretsServer",
                Integer.toString(csmPort), dir.resolve("csm.json").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("csm.log").toFile()).start();
    }

    @AfterAll
    static void stopSecretsEndpoint() {
        if (csm != null) {
            csm.destroy();
        }
    }

    /** A manager whose dbcredentials.txt names the secrets endpoint besides these lines of its own. */
    private static ManagerProcess start(String fileLines, String secretKey) throws Exception {
        ManagerProcess manager = new ManagerProcess();
        String csmBase = "http://127.0.0.1:" + csmPort;
        // The caller's lines come first, followed by the endpoint's login and secret URLs. The
        // role and environment match the role and serverId written to csm.json.
        Files.writeString(manager.workingFolder.resolve("dbcredentials.txt"), fileLines
                + "CSM_AUTH_ENDPOINT=" + csmBase + "/v1/auth/aws/login\nCSM_SECRET_URL=" + csmBase
                + "/v1/secret/data/ascema/db\nCSM_ROLE_NAME=ascema-manager\nCSM_ENVIRONMENT=ascema-test\nREGION=us-east-1\n");
        // The access key and secret are passed as system properties. Only the secret written to
        // csm.json lets the endpoint accept the manager's login.
        return manager.start("-Daws.accessKeyId=AKIDASCEMATEST", "-Daws.secretAccessKey=" + secretKey);
    }

    /** Signs up a user through the manager and finds it in the database; returns the admin token. */
    private static String signUpLandsInPostgres(ManagerProcess manager) throws Exception {
        String admin = manager.adminToken();
        assertNotNull(admin, manager.log());
        // nanoTime keeps the name unique across runs against the same database.
        String name = "pg_user_" + System.nanoTime();
        assertEquals("true", manager.send("POST", "/api/users/sign-up", admin, "application/json", "{\"user\":\""
                + name + "\",\"pass\":\"Pass#Signup1\",\"hint\":\"h\",\"isAdmin\":false,\"isAuditor\":false}").body());
        assertNotNull(manager.login(name, "Pass#Signup1"));
        try (Connection c = DriverManager.getConnection(url, user, pwd)) {
            // Exactly one user_password row with that name shows that the manager writes to the
            // configured database.
            assertEquals(1, count(c, "select count(*) from user_password where username = ?", name));
        }
        return admin;
    }

    @Test
    void startsOnPostgresWithCredentialsFromTheSecretsEndpointAndRunsJobs() throws Exception {
        // the database's password is only at the secrets endpoint
        try (ManagerProcess manager = start("user=\npwd=\nurl=\nclassname=\n", "csm-test-secret")) {
            String admin = signUpLandsInPostgres(manager);
            String pattern = "PgJob" + System.nanoTime();
            // The keyword pattern's answer must report it as saved; the URL-encoded name is then
            // looked up in saved_pattern.
            assertTrue(manager.send("POST", "/api/patterns/create/keyword", admin, "application/x-www-form-urlencoded",
                    "keyword=zebra&saveName=" + URLEncoder.encode(pattern, StandardCharsets.UTF_8)).body()
                    .contains("\"isSaved\":true"));
            try (Connection c = DriverManager.getConnection(url, user, pwd)) {
                // Rows in databasechangelog show that the manager applied its schema changes to
                // this database.
                assertTrue(count(c, "select count(*) from databasechangelog", null) > 0);
                assertEquals(1, count(c, "select count(*) from saved_pattern where saved_name = ?", pattern));
            }
        }
    }

    @Test
    void aLoginSignedWithAnotherKeyIsRefusedAndTheFilesCredentialsAreUsed() throws Exception {
        // The file holds full credentials and the signing key is wrong, so the manager must fall
        // back to them. The log line shows the endpoint was tried and failed.
        try (ManagerProcess manager = start("user=" + user + "\npwd=" + pwd + "\nurl=" + url
                + "\nclassname=org.postgresql.Driver\n", "another-secret")) {
            signUpLandsInPostgres(manager);
            assertTrue(Files.readString(manager.home.resolve("manager.log")).contains("Failed to load from csm"));
        }
    }

    /**
     * value is bound as the only parameter when given, and null means a query with no parameter.
     * The result is the first column of the first row; a count query always yields exactly one
     * row.
     */
    private static int count(Connection c, String sql, String value) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            if (value != null) {
                ps.setString(1, value);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
