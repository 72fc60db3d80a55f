/*
 * Tests the manager's database-search API end to end against a live agent and a real database.
 * makeDatabase runs once and sets the shared static URL, user, password, table name and two
 * built-in pattern objects that every test reads. Agent round trips go through answer, which posts
 * a waiting request and then the request whose answer it waits for; testCredentials, testQuery and
 * rdsTest build on it. search saves credentials, adds a template and starts a run, and the tests
 * then poll dbSummary and read findings through cells.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.DatabaseResultsStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.zenrelix.ascema.stubs.aws.SecretsManagerStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Database search through the agent: the agent is listed for a database's URL, tests credentials
 * (also RDS credentials read from the Secrets Manager stand-in) and queries, and searches a table
 * cell by cell.
 *
 * <p>The database is a Derby file the test makes (with a user and password) and the agent opens by
 * its URL; with ASCEMA_TEST_DB=postgres (or -Dascema.test.db=postgres) it is the PostgreSQL database
 * of ASCEMA_TEST_DB_URL, ASCEMA_TEST_DB_USER and ASCEMA_TEST_DB_PASSWORD (ascema.test.db.url, ...).
 */
class DatabaseSearchJobsTest extends AgentTestBase {

    private static final String CARD = "4111111111111111";
    private static final String EMAIL = "jane.doe@example.org";

    /**
     * Connection settings shared by every test; makeDatabase fills them before any test runs.
     */
    static String url;
    static String user;
    static String pwd;
    static String table;
    /**
     * Full pattern objects from the manager's pattern list, embedded as they are into each search
     * template.
     */
    static JsonObject card;
    static JsonObject email;

    @BeforeAll
    static void makeDatabase() throws Exception {
        // The table name takes the first eight characters of the device id in upper case, so a
        // device id starting "ab12cd34" gives DBS_AB12CD34.
        table = "DBS_" + deviceId.substring(0, 8).toUpperCase(Locale.ROOT);
        // Derby is used unless the setting equals "postgres" in any case; the empty default
        // therefore means Derby.
        boolean derby = !"postgres".equalsIgnoreCase(setting("ascema.test.db", ""));
        if (derby) {
            // A fresh temporary directory each run means the Derby database never already exists
            // when it is created below.
            url = "jdbc:derby:" + Files.createTempDirectory("ascema-dbsearch").resolve("searchdb");
            user = "dbuser";
            pwd = "dbpass-" + deviceId.substring(0, 4);
        } else {
            url = setting("ascema.test.db.url", "jdbc:postgresql://127.0.0.1:5432/ascematest");
            user = setting("ascema.test.db.user", "ascema");
            pwd = setting("ascema.test.db.password", "ascema");
        }
        // The ";create=true" attribute is added only for Derby, which makes the database on this
        // first connection.
        try (Connection c = DriverManager.getConnection(derby ? url + ";create=true" : url, user, pwd);
                Statement st = c.createStatement()) {
            if (derby) {
                // the owner's credentials turn NATIVE authentication on from the next boot: the agent
                // must give the user's password
                st.execute("CALL SYSCS_UTIL.SYSCS_CREATE_USER('" + user + "', '" + pwd + "')");
            }
            // Four rows are inserted: Alice's note holds the card number, Bob's note holds the
            // email, and the other two hold neither, so each pattern should match exactly one
            // cell.
            st.execute("CREATE TABLE " + table + " (id INT, name VARCHAR(100), note VARCHAR(200))");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)")) {
                String[][] rows = {{"Alice", "card " + CARD + " on file"}, {"Bob", "write to " + EMAIL},
                    {"Carol", "nothing to see here"}, {"Dan", "a plain row"}};
                for (int i = 0; i < rows.length; i++) {
                    // Ids run 1 to 4 in array order, which fixes the ORDER BY id order the tests
                    // rely on.
                    ps.setInt(1, i + 1);
                    ps.setString(2, rows[i][0]);
                    ps.setString(3, rows[i][1]);
                    ps.executeUpdate();
                }
            }
        }
        if (derby) {
            // one JVM at a time opens an embedded Derby database: this one lets it go for the agent
            try {
                DriverManager.getConnection(url + ";shutdown=true", user, pwd);
            } catch (SQLException ex) {
                // Derby signals a successful shutdown of a single database by throwing
                // SQLException with SQLState 08006; any other state fails setup, and the agent
                // could not open the database.
                assertEquals("08006", ex.getSQLState(), ex.getMessage());
            }
        }
        card = builtIn("Credit Card Number");
        email = builtIn("Email Address");
    }

    /**
     * Reads a system property first, then the environment variable made by upper-casing the name
     * and turning dots into underscores, so ascema.test.db.url falls back to ASCEMA_TEST_DB_URL,
     * then to the default.
     */
    static String setting(String name, String def) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase(Locale.ROOT).replace('.', '_'));
        }
        return value == null ? def : value;
    }

    /**
     * Scans /api/patterns/all for the first entry whose displayName matches exactly; setup fails
     * with an AssertionError if none does.
     */
    static JsonObject builtIn(String displayName) throws Exception {
        for (JsonElement e : JsonParser.parseString(get("/api/patterns/all", token).body()).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (displayName.equals(o.get("displayName").getAsString())) {
                return o;
            }
        }
        throw new AssertionError("no pattern " + displayName);
    }

    /** Starts the wait on {@code waitPath} for this agent, then makes the request it waits for. */
    static JsonObject answer(String waitPath, Callable<HttpResponse<String>> request) throws Exception {
        // The waiting post runs on another thread because it only returns once the agent's answer
        // arrives; a failure inside it is wrapped and surfaces later from wait.get.
        CompletableFuture<HttpResponse<String>> wait = CompletableFuture.supplyAsync(() -> {
            try {
                return postForm(waitPath, token, Map.of("deviceId", deviceId));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The one-second pause gives the waiting post time to reach the manager before the request
        // it waits for is made.
        Thread.sleep(1000);
        HttpResponse<String> r = request.call();
        assertEquals(200, r.statusCode(), r.body());
        // The wait gets 40 seconds after the request before the test fails with a timeout.
        HttpResponse<String> res = wait.get(40, TimeUnit.SECONDS);
        assertEquals(200, res.statusCode(), res.body());
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    /** Tests the credentials and returns their encrypted JSON with the agent's answer. */
    static String[] testCredentials(String password) throws Exception {
        // A one-element array holds the encrypted body because the lambda cannot assign a local
        // variable.
        String[] enc = new String[1];
        JsonObject status = answer("/api/dbsearch/status", () -> {
            HttpResponse<String> r = postForm("/api/dbsearch/testcredentials/" + deviceId, token,
                    Map.of("url", url, "user", user, "pwd", password));
            enc[0] = r.body();
            return r;
        });
        // Index 0 is the encrypted credentials JSON sent back by the manager, which later calls
        // reuse; index 1 is the agent's status as a JSON string.
        return new String[] {enc[0], status.toString()};
    }

    @Test
    void agentIsListedAndAnswersCredentialsTests() throws Exception {
        // Polls for up to 60 seconds until the device list for this database URL contains this
        // device's id.
        await("the agent to be listed for " + url, 60,
                () -> postForm("/api/devices/devicesdb", token, Map.of("url", url)).body(),
                b -> b.contains(deviceId));
        // An Oracle URL, for which no database exists here, must not list this device.
        assertFalse(postForm("/api/devices/devicesdb", token, Map.of("url", "jdbc:oracle:thin:@h:1521:x")).body()
                .contains(deviceId));

        JsonObject ok = JsonParser.parseString(testCredentials(pwd)[1]).getAsJsonObject();
        assertTrue(ok.get("connected").getAsBoolean(), ok.toString());

        // Appending "x" makes the password wrong, so the agent must report connected false with a
        // non-blank reason.
        JsonObject wrong = JsonParser.parseString(testCredentials(pwd + "x")[1]).getAsJsonObject();
        assertFalse(wrong.get("connected").getAsBoolean(), wrong.toString());
        assertFalse(wrong.get("reason").getAsString().isBlank(), wrong.toString());
    }

    /**
     * Sends the encrypted credentials from testCredentials with a query named "q" and returns the
     * agent's answer from the statusquery wait.
     */
    static JsonObject testQuery(String enc, String sql) throws Exception {
        return answer("/api/dbsearch/statusquery", () -> postForm("/api/dbsearch/testquery/" + deviceId, token,
                Map.of("encjson", enc, "queryName", "q", "queryValue", sql)));
    }

    @Test
    void testQueryAnswersColumnsAndAtMostTheAskedRows() throws Exception {
        // Only the encrypted credentials are needed here; the test query sends them instead of a
        // plain password.
        String enc = testCredentials(pwd)[0];
        JsonObject res = testQuery(enc, "SELECT id, name, note FROM " + table + " ORDER BY id");
        assertTrue(res.get("isSuccess").getAsBoolean(), res.toString());
        List<String> labels = new ArrayList<>();
        // Labels are lower-cased because column label case depends on the database (Derby returns
        // upper case).
        res.getAsJsonArray("columns").forEach(c -> labels.add(c.getAsJsonObject().get("label").getAsString()
                .toLowerCase(Locale.ROOT)));
        assertEquals(List.of("id", "name", "note"), labels);
        JsonArray values = res.getAsJsonArray("values");
        assertEquals(3, values.size(), res.toString()); // the manager asks for 3 of the 4 rows
        assertEquals("Alice", values.get(0).getAsJsonArray().get(1).getAsString());

        // The failure reason must name the missing table, checked case-insensitively.
        JsonObject bad = testQuery(enc, "SELECT * FROM no_such_table_here");
        assertFalse(bad.get("isSuccess").getAsBoolean(), bad.toString());
        assertTrue(bad.get("failureReason").getAsString().toLowerCase(Locale.ROOT).contains("no_such_table_here"),
                bad.toString());
    }

    /** Saves credentials, adds a search of the query and runs it on the agent; returns template and run ids. */
    static String[] search(String name, String sql) throws Exception {
        String enc = testCredentials(pwd)[0];
        // The save endpoint answers with the body "true" on success.
        assertEquals("true", postForm("/api/dbsearch/save", token, Map.of("name", name + "Creds", "encjson", enc)).body());
        JsonArray ps = new JsonArray();
        ps.add(card);
        ps.add(email);
        JsonObject creds = new JsonObject();
        creds.addProperty("displayName", name + "Creds");
        creds.addProperty("jsonCredentials", enc);
        JsonObject query = new JsonObject();
        query.addProperty("query", sql);
        query.addProperty("displayName", name + "Query");
        JsonObject filter = new JsonObject();
        filter.add("dbCredentials", creds);
        filter.add("query", query);
        // The template body is concatenated by hand around the JSON built above; the patterns and
        // searchFilter objects are inserted through their toString output.
        String body = "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":" + ps + ",\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":" + filter + "}";
        HttpResponse<String> r = postJson("/api/dbsearch/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // The run targets only this device, with overrideQuietTime true.
        r = postJson("/api/dbsearch/run", token, "{\"templateId\":\"" + templateId + "\",\"name\":\"" + name
                + "Run\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,\"deviceIds\":[\"" + deviceId
                + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        // Returns the template id and the run's instance id, which dbSummary and cells use.
        return new String[] {templateId, JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString()};
    }

    /**
     * Searches each template's state summaries for the one with this run's instance id and returns
     * null when none exists yet.
     */
    static JsonObject dbSummary(String instanceId) throws Exception {
        for (JsonElement c : JsonParser.parseString(get("/api/dbsearch/template/statesummaries", token).body())
                .getAsJsonArray()) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("states")) {
                if (instanceId.equals(s.getAsJsonObject().get("taskInstanceId").getAsString())) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The (row, column) of each of the run's results for the pattern, as /api/dbsearch/results pages them. */
    static List<String> cells(String instanceId, JsonObject pattern) throws Exception {
        JsonObject req = new JsonObject();
        req.addProperty("showIgnore", true);
        req.addProperty("minConfidence", 0);
        req.addProperty("taskInstanceId", instanceId);
        req.addProperty("patternDisplayName", pattern.get("displayName").getAsString());
        req.addProperty("page", 0);
        req.addProperty("size", 100);
        HttpResponse<String> r = postForm("/api/dbsearch/results", token, Map.of("filter", req.toString()));
        assertEquals(200, r.statusCode(), r.body());
        List<String> ret = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject d = e.getAsJsonObject();
            // Each entry is "row,column:unredactId", for example "1,2:57"; callers split at ':' to
            // get the id 57.
            ret.add(d.get("rowNum").getAsLong() + "," + d.get("colNum").getAsInt() + ":" + d.get("unredactId").getAsLong());
        }
        return ret;
    }

    @Test
    void searchListsResultsForTheMatchingCellsOnly() throws Exception {
        String[] ids = search("dbSearch" + table, "SELECT id, name, note FROM " + table + " ORDER BY id");
        // Waits until the single device has either finished or failed, then requires that it
        // finished.
        JsonObject done = await("the search to finish", 120, () -> dbSummary(ids[1]),
                s -> s.get("numDone").getAsInt() + s.get("numFailed").getAsInt() == 1);
        assertEquals(1, done.get("numDone").getAsInt(), done.toString());

        List<String> cards = cells(ids[1], card);
        List<String> emails = cells(ids[1], email);
        assertEquals(1, cards.size(), cards.toString());
        // The card is only in Alice's note, which the results report as row 1, column 2; Bob's
        // email is reported at row 2 in the same column.
        assertTrue(cards.get(0).startsWith("1,2:"), cards.toString());
        assertEquals(1, emails.size(), emails.toString());
        assertTrue(emails.get(0).startsWith("2,2:"), emails.toString());
        // the match text travels encrypted for this device; the manager decrypts it for an auditor
        String auditor = "dbaudit" + deviceId.substring(0, 8);
        // The sign-up response is not checked; only the auditor's login below must succeed.
        postJson("/api/users/sign-up", token, "{\"user\":\"" + auditor + "\",\"pass\":\"Pass#Db12345\",\"hint\":\"h\","
                + "\"isAdmin\":false,\"isAuditor\":true}");
        // The text after ':' is the unredact id of the card finding.
        String id = cards.get(0).substring(cards.get(0).indexOf(':') + 1);
        // Fetching that id with the auditor's login must return the full card number.
        assertEquals(CARD, get("/api/dbsearch/unredact/" + id, login(auditor, "Pass#Db12345")).body());
        String columns = get("/api/dbsearch/columns/" + ids[1], token).body().toLowerCase(Locale.ROOT);
        assertTrue(columns.contains("note"), columns);
    }

    @Test
    void badSqlFailsTheJobWithItsReason() throws Exception {
        String[] ids = search("dbBadSql" + table, "SELEKT nothing FROM " + table);
        // The deliberately misspelled SELECT must make the run fail and leave numDone at 0.
        JsonObject failed = await("the search to fail", 120, () -> dbSummary(ids[1]),
                s -> s.get("numFailed").getAsInt() == 1);
        assertEquals(0, failed.get("numDone").getAsInt());
        // the manager keeps the state only; the agent's log has the database's reason
        await("the reason in the agent's log", 30, () -> Files.readString(agentFolder.resolve("agent-log.txt")),
                log -> log.contains("Database search dbBadSql" + table + "Run failed: ")
                        && log.toUpperCase(Locale.ROOT).contains("SELEKT"));
    }

    @Test
    void aCancelOnOneDeviceDropsThatDevicesResultsOnly() throws Exception {
        String[] ids = search("dbCancel" + table, "SELECT id, name, note FROM " + table + " ORDER BY id");
        // Waits for a finished run so a card finding exists to copy.
        await("the search to finish", 120, () -> dbSummary(ids[1]), s -> s.get("numDone").getAsInt() == 1);
        String found = cells(ids[1], card).get(0);
        // the same match as a second device of the run would have sent it
        DatabaseResultsStore store = bean(DatabaseResultsStore.class);
        // Loads the stored card finding by the unredact id taken from cells.
        DatabaseResultStored other = store.findById(Long.valueOf(found.substring(found.indexOf(':') + 1))).get();
        // Clearing the id makes save insert a new row instead of updating the loaded one, and the
        // new deviceId puts that copy under another device of the same run.
        ReflectionTestUtils.setField(other, "id", null);
        ReflectionTestUtils.setField(other, "deviceId", "another-device");
        store.save(other);

        // Cancelling the run for this device alone must delete its findings and keep the copy, so
        // exactly one card result remains and it is not the original.
        bean(JobStateUpdater.class).updateJobState(ids[1], deviceId, JobState.CANCELLED, Optional.empty(), "", null);
        List<String> left = cells(ids[1], card);
        assertEquals(1, left.size(), left.toString());
        assertFalse(left.contains(found), left.toString());
    }

    @Test
    void rdsCredentialsAreReadFromSecretsManager() throws Exception {
        JsonObject secret = new JsonObject();
        secret.addProperty("username", user);
        secret.addProperty("password", pwd);
        // Port 0 lets the operating system choose a free port, read back below; the secret
        // prod/searchdb holds this database's user and password as JSON.
        HttpServer aws = SecretsManagerStub.start(0, "AKIDTESTDBSEARCH", "test-secret-key",
                Map.of("prod/searchdb", secret.toString()));
        try {
            String endpoint = "http://127.0.0.1:" + aws.getAddress().getPort();
            JsonObject ok = rdsTest(endpoint, "test-secret-key");
            assertTrue(ok.get("connected").getAsBoolean(), ok.toString());
            // Same access key but a different secret key; the refusal reason must mention the
            // signature.
            JsonObject refused = rdsTest(endpoint, "wrong-secret-key");
            assertFalse(refused.get("connected").getAsBoolean(), refused.toString());
            assertTrue(refused.get("reason").getAsString().contains("signature"), refused.toString());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            aws.stop(0);
        }
    }

    /**
     * Sends the database URL with Secrets Manager settings instead of a user and password, so the
     * agent must fetch them from the given endpoint, and returns its status answer.
     */
    static JsonObject rdsTest(String endpoint, String secretKey) throws Exception {
        JsonObject creds = new JsonObject();
        creds.addProperty("region", "eu-west-2");
        creds.addProperty("secretsManagerSecretId", "prod/searchdb");
        creds.addProperty("endpoint", endpoint);
        creds.addProperty("accessKey", "AKIDTESTDBSEARCH");
        creds.addProperty("secretKey", secretKey);
        return answer("/api/dbsearch/status", () -> postForm("/api/dbsearch/testrdscredentials/" + deviceId, token,
                Map.of("url", url, "creds", creds.toString())));
    }
}
