package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The endpoint agent's jobs through the running manager: the agent is started as its own process
 * the way the README starts it (its jar, a working folder holding agent.properties with the
 * manager's host and message-server port, the manager's JMS key store as its trust store), then
 * registers, runs unified searches over folders made here and sends their results.
 */
class AgentJobsTest extends ManagerTestBase {

    private static Process agent;
    private static String deviceId;
    private static String token;
    private static JsonObject regex;
    private static JsonObject keyword;
    private static JsonObject fileName;

    // ---- the agent process ----

    /** The agent's jar: Maven runs this module from its own folder, mtest from the repository root. */
    static Path agentJar() {
        String set = System.getProperty("ascema.agent.jar");
        if (set != null) {
            return Path.of(set);
        }
        for (String p : new String[] {"../003_agent/target/endpointagent.jar", "003_agent/target/endpointagent.jar"}) {
            if (Files.exists(Path.of(p))) {
                return Path.of(p).toAbsolutePath();
            }
        }
        throw new IllegalStateException("endpointagent.jar not built");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts an agent whose device id is the given one, as the README does. */
    static Process startAgent(String uuid) throws Exception {
        Path wf = Files.createTempDirectory("ascema-agent-test");
        Files.writeString(wf.resolve("agent.properties"), "SERVER_URL=localhost\nMESSAGE_SERVER_PORT="
                + messageServerPort + "\nRUNNING_GUARD_PORT=" + freePort() + "\nUUID=" + uuid + "\n");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-Dascema.agent.workingfolder=" + wf,
                "-Dascema.jms.truststore=" + jmsKeyStore,
                "-Dascema.jms.truststore.password=" + JMS_KEYSTORE_PASSWORD,
                "-jar", agentJar().toString())
                .redirectErrorStream(true).redirectOutput(wf.resolve("agent-out.log").toFile()).start();
    }

    static void stop(Process p) throws Exception {
        p.destroy();
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
    }

    // ---- polling the manager ----

    static <T> T await(String what, int seconds, java.util.concurrent.Callable<T> probe, Predicate<T> done)
            throws Exception {
        T last = null;
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            last = probe.call();
            if (last != null && done.test(last)) {
                return last;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("timed out waiting for " + what + ": " + last);
    }

    static JsonObject device(String id) throws Exception {
        for (JsonElement e : JsonParser.parseString(get("/api/devices/all", token).body()).getAsJsonArray()) {
            if (id.equals(e.getAsJsonObject().get("deviceId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Waits for the device to register, allows it, and waits for it to show connected. */
    static JsonObject awaitConnected(String id) throws Exception {
        JsonObject d = await("device " + id + " to register", 90, () -> device(id), o -> true);
        if (!d.get("validated").getAsBoolean()) {
            assertEquals("true", get("/api/devices/allow/" + id, token).body());
        }
        return await("device " + id + " to connect", 60, () -> device(id),
                o -> o.get("validated").getAsBoolean() && o.get("connected").getAsBoolean());
    }

    @BeforeAll
    static void startTheAgent() throws Exception {
        token = adminToken();
        deviceId = UUID.randomUUID().toString();
        agent = startAgent(deviceId);
        awaitConnected(deviceId);
        regex = PatternJobsTest.obj(postForm("/api/patterns/create/regex", token,
                Map.of("name", "AgRegex", "regex", "ZQ[0-9]{5}", "bytoken", "true", "save", "true")));
        keyword = PatternJobsTest.obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "flamingo", "saveName", "AgKeyword")));
        fileName = PatternJobsTest.obj(postForm("/api/patterns/create/filenamepattern", token,
                Map.of("glob", "*.agsecret", "saveName", "AgFileName")));
        regex = PatternJobsTest.savedPattern(token, "AgRegex");
        keyword = PatternJobsTest.savedPattern(token, "AgKeyword");
        fileName = PatternJobsTest.savedPattern(token, "AgFileName");
    }

    @AfterAll
    static void stopTheAgent() throws Exception {
        if (agent != null) {
            stop(agent);
        }
    }

    // ---- searches ----

    static String addTemplate(String name, String priority, Path folder, JsonObject... patterns) throws Exception {
        JsonArray ps = new JsonArray();
        for (JsonObject p : patterns) {
            ps.add(p);
        }
        String body = "{\"name\":\"" + name + "\",\"priority\":\"" + priority + "\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":" + ps + ",\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":{\"includePaths\":[" + new com.google.gson.JsonPrimitive(folder.toString())
                + "],\"excludePaths\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
    }

    /** Runs the template on the agent's device and returns the new instance's id. */
    static String run(String templateId, String name, String priority) throws Exception {
        HttpResponse<String> r = postJson("/api/unified/run", token, "{\"templateId\":\"" + templateId
                + "\",\"name\":\"" + name + "\",\"priority\":\"" + priority + "\",\"runOnAllDevices\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        return (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();
    }

    static JsonObject summary(String templateId, String instanceId) throws Exception {
        for (JsonElement e : JsonParser.parseString(get("/api/unified/template/statesummary/" + templateId, token)
                .body()).getAsJsonArray()) {
            if (instanceId.equals(e.getAsJsonObject().get("taskInstanceId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The job's state has reached the manager: the agent runs it or has finished it. */
    static JsonObject awaitStarted(String templateId, String instanceId) throws Exception {
        return await("state of " + instanceId, 120, () -> summary(templateId, instanceId),
                s -> s.get("numRunning").getAsInt() + s.get("numDone").getAsInt() == 1);
    }

    /** The results of one instance, grouped by file, as /api/results/get lists them. */
    static String results(String instanceId) throws Exception {
        String req = "{\"taskIds\":[\"" + instanceId + "\"],\"statuses\":[0],\"filterString\":\"\",\"showIgnore\":true,"
                + "\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":1000}";
        HttpResponse<String> r = postForm("/api/results/get", token, Map.of("req", req));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static void write(Path f, String text) throws Exception {
        Files.writeString(f, text, StandardCharsets.UTF_8);
    }

    static void docx(Path f, String text) throws Exception {
        try (XWPFDocument d = new XWPFDocument(); OutputStream os = Files.newOutputStream(f)) {
            d.createParagraph().createRun().setText(text);
            d.write(os);
        }
    }

    static void zip(Path f, String entry, String text) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
    }

    // ---- the jobs ----

    @Test
    void agentRegistersIsAllowedConnectsAndShowsGoneWhenStopped() throws Exception {
        String id = UUID.randomUUID().toString();
        Process p = startAgent(id);
        try {
            JsonObject d = awaitConnected(id);
            assertTrue(d.get("connected").getAsBoolean());
        } finally {
            stop(p);
        }
        await("device " + id + " to show gone", 90, () -> device(id), o -> !o.get("connected").getAsBoolean());
    }

    @Test
    void searchSendsEachMatchingFileWithItsMatchesAndNoneOfTheOthers() throws Exception {
        Path dir = Files.createTempDirectory("agsearch");
        write(dir.resolve("regex-hit.txt"), "the order number is ZQ12345 for this month");
        docx(dir.resolve("keyword-hit.docx"), "A pink flamingo stood in the pond.");
        zip(dir.resolve("archive-hit.zip"), "inner.txt", "inside the zip sits ZQ54321 alone");
        write(dir.resolve("named.agsecret"), "nothing to see");
        write(dir.resolve("plain-miss.txt"), "no pattern here at all");
        docx(dir.resolve("plain-miss.docx"), "just an ordinary document");

        String templateId = addTemplate("agSearch", "MEDIUM", dir, regex, keyword, fileName);
        String instanceId = run(templateId, "agSearchRun", "MEDIUM");
        awaitStarted(templateId, instanceId);

        String res = await("results of " + instanceId, 120, () -> results(instanceId),
                s -> s.contains("archive-hit.zip"));
        assertTrue(res.contains("regex-hit.txt"), res);
        assertTrue(res.contains("keyword-hit.docx"), res);
        assertTrue(res.contains("archive-hit.zip"), res);
        assertTrue(res.contains("named.agsecret"), res);
        assertFalse(res.contains("plain-miss"), res);
        // each match comes with its (masked) surrounding text and, inside the zip, its entry
        assertTrue(res.contains("\"matchText\":\"the order number is ZXXXXXX for this month\""), res);
        assertTrue(res.contains("\"patternName\":\"Keyword flamingo\""), res);
        assertTrue(res.contains("\"subPath\":\"/inner.txt\""), res);
        String totals = get("/api/unified/instance/" + instanceId + "/patterntotals", token).body();
        assertTrue(totals.contains("{\"resultCount\":2,\"matchCount\":2,\"patternName\":\"AgRegex\"}"), totals);
        assertTrue(totals.contains("\"resultCount\":1,\"matchCount\":1,\"patternName\":\"Keyword flamingo\""), totals);
        assertTrue(totals.contains("\"resultCount\":1,\"matchCount\":1,\"patternName\":\"Files named: *.agsecret\""),
                totals);
    }

    @Test
    void unreadableAndPasswordProtectedFilesAreReported() throws Exception {
        Path dir = Files.createTempDirectory("agunproc");
        Files.write(dir.resolve("broken.docx"), new byte[] {'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        Path locked = dir.resolve("locked.docx");
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
            Encryptor enc = info.getEncryptor();
            enc.confirmPassword("s3cret");
            try (XWPFDocument d = new XWPFDocument(); OutputStream os = enc.getDataStream(fs)) {
                d.createParagraph().createRun().setText("flamingo behind a password");
                d.write(os);
            }
            try (OutputStream out = Files.newOutputStream(locked)) {
                fs.writeFilesystem(out);
            }
        }
        String templateId = addTemplate("agUnproc", "MEDIUM", dir, keyword);
        String instanceId = run(templateId, "agUnprocRun", "MEDIUM");
        awaitStarted(templateId, instanceId);

        String filter = "{\"taskTemplateId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"page\":0,\"size\":50}";
        String page = await("unprocessable files of " + instanceId, 120,
                () -> postForm("/api/results/unprocessable", token, Map.of("filter", filter)).body(),
                s -> s.contains("broken.docx") && s.contains("locked.docx"));
        JsonArray data = JsonParser.parseString(page).getAsJsonObject().getAsJsonArray("data");
        String broken = null;
        String lockedRow = null;
        for (JsonElement e : data) {
            String row = e.toString();
            if (row.contains("broken.docx")) {
                broken = row;
            } else if (row.contains("locked.docx")) {
                lockedRow = row;
            }
        }
        assertNotNull(broken, page);
        assertNotNull(lockedRow, page);
        // reasonType is the ordinal of parsers.UnprocessableReason: OTHER for a file the parser
        // cannot read, ENCRYPTED for a password-protected one
        assertEquals(UnprocessableReason.ENCRYPTED.ordinal(),
                JsonParser.parseString(lockedRow).getAsJsonObject().get("reasonType").getAsInt(), lockedRow);
        assertEquals(UnprocessableReason.OTHER.ordinal(),
                JsonParser.parseString(broken).getAsJsonObject().get("reasonType").getAsInt(), broken);
    }
}
