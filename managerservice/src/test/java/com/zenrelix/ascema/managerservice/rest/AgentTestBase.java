package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.managerservice.ManagerTestBase;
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

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tests of the endpoint agent's jobs through the running manager: each class starts one agent as
 * its own process the way the README starts it (its jar, a working folder holding agent.properties
 * with the manager's host and message-server port, the manager's JMS key store as its trust store),
 * waits for it to register and connect, and saves three patterns to search with.
 */
abstract class AgentTestBase extends ManagerTestBase {

    protected static Process agent;
    protected static Path agentFolder;
    protected static String deviceId;
    protected static String token;
    protected static JsonObject regex;
    protected static JsonObject keyword;
    protected static JsonObject fileName;
    /** More agent.properties lines ("KEY=value\n") for the agents started next, e.g. a stand-in's url. */
    protected static String moreAgentProperties = "";

    // ---- the agent process ----

    /** The agent's jar: Maven runs this module from its own folder, mtest from the repository root. */
    static Path agentJar() {
        // The system property ascema.agent.jar wins over looking for the jar.
        String set = System.getProperty("ascema.agent.jar");
        if (set != null) {
            return Path.of(set);
        }
        // Relative paths resolve against the JVM's working folder.
        for (String p : new String[] {"../agent/target/endpointagent.jar", "agent/target/endpointagent.jar"}) {
            if (Files.exists(Path.of(p))) {
                return Path.of(p).toAbsolutePath();
            }
        }
        throw new IllegalStateException("endpointagent.jar not built");
    }

    /**
     * The port is free only when checked. The agent binds it later.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts an agent whose device id is the given one, as the README does. */
    static Process startAgent(String uuid) throws Exception {
        return startAgent(uuid, Files.createTempDirectory("ascema-agent-test"));
    }

    /** Starts an agent with the given working folder (where it keeps its log and settings). */
    static Process startAgent(String uuid, Path wf) throws Exception {
        // A fresh RUNNING_GUARD_PORT for each agent, so several agents can run on one machine at
        // once. moreAgentProperties is appended last.
        return startAgent(wf, "SERVER_URL=localhost\nMESSAGE_SERVER_PORT=" + messageServerPort
                + "\nRUNNING_GUARD_PORT=" + freePort() + "\nUUID=" + uuid + "\n" + moreAgentProperties);
    }

    /** Starts an agent in the given working folder with the given agent.properties. */
    static Process startAgent(Path wf, String properties) throws Exception {
        Files.writeString(wf.resolve("agent.properties"), properties);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the agent on the same JVM as the tests. All of its output goes to agent-out.log in
        // its working folder.
        return new ProcessBuilder(java, "-Dascema.agent.workingfolder=" + wf,
                "-Dascema.jms.truststore=" + jmsKeyStore,
                "-Dascema.jms.truststore.password=" + JMS_KEYSTORE_PASSWORD,
                "-jar", agentJar().toString())
                .redirectErrorStream(true).redirectOutput(wf.resolve("agent-out.log").toFile()).start();
    }

    static void stop(Process p) throws Exception {
        // Asks the process to stop, then kills it if it has not ended within 5 s.
        p.destroy();
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
    }

    // ---- polling the manager ----

    static <T> T await(String what, int seconds, java.util.concurrent.Callable<T> probe, Predicate<T> done)
            throws Exception {
        T last = null;
        // The long multiply keeps larger timeouts from overflowing: 120 s gives 120000 ms. A probe
        // returning null counts as not done yet.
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

    /**
     * null when the device is not listed yet, which await treats as not done.
     */
    protected static JsonObject device(String id) throws Exception {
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
        // The device is allowed only when it is not yet validated.
        if (!d.get("validated").getAsBoolean()) {
            assertEquals("true", get("/api/devices/allow/" + id, token).body());
        }
        JsonObject connected = await("device " + id + " to connect", 60, () -> device(id),
                o -> o.get("validated").getAsBoolean() && o.get("connected").getAsBoolean());
        // the manager pushes to a newly registered agent half a second after its registration reply
        Thread.sleep(2000);
        return connected;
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
        // The run reply names the new instance either taskInstanceId or id.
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

    static JsonObject awaitState(String templateId, String instanceId, String field) throws Exception {
        // Waits for the count to be exactly 1. The run targets only the one device.
        return await(field + " for " + instanceId, 120, () -> summary(templateId, instanceId),
                s -> s.get(field).getAsInt() == 1);
    }

    /** The results of one instance, grouped by file, as /api/results/get lists them. */
    static String results(String instanceId) throws Exception {
        // Reads at most 1000 results of the one instance.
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

    @BeforeAll
    static void startTheAgent() throws Exception {
        // The random device id and the suffix taken from it keep device and pattern names from
        // clashing with earlier runs.
        token = adminToken();
        deviceId = UUID.randomUUID().toString();
        agentFolder = Files.createTempDirectory("ascema-agent-test");
        agent = startAgent(deviceId, agentFolder);
        awaitConnected(deviceId);
        String suffix = deviceId.substring(0, 8);
        PatternJobsTest.obj(postForm("/api/patterns/create/regex", token,
                Map.of("name", "AgRegex" + suffix, "regex", "ZQ[0-9]{5}", "bytoken", "true", "save", "true")));
        PatternJobsTest.obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "flamingo", "saveName", "AgKeyword" + suffix)));
        PatternJobsTest.obj(postForm("/api/patterns/create/filenamepattern", token,
                Map.of("glob", "*.agsecret", "saveName", "AgFileName" + suffix)));
        regex = PatternJobsTest.savedPattern(token, "AgRegex" + suffix);
        keyword = PatternJobsTest.savedPattern(token, "AgKeyword" + suffix);
        fileName = PatternJobsTest.savedPattern(token, "AgFileName" + suffix);
    }

    /** Stops the agent and deletes its device: with no licence the manager takes three endpoints. */
    @AfterAll
    static void stopTheAgent() throws Exception {
        // agent stays null when startup failed before the process started.
        if (agent != null) {
            stop(agent);
            get("/api/devices/delete/" + deviceId, token);
        }
    }
}
