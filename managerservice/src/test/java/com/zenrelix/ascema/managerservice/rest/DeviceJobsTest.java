/*
 * Exercises /api/devices against the running manager and the agent that AgentTestBase connects,
 * through deviceId, agentFolder and token. Most checks read HTTP answers. Where the agent must
 * react, the tests wait on its log or agent.properties in its folder. The block test starts a
 * second agent of its own in a temporary folder and stops it in finally. Quiet times, alert
 * settings and SMTP settings changed by a test are put back in finally blocks. An in-process SMTP
 * listener receives and records alert mail.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.RespondToJobMessage;
import com.zenrelix.ascema.managerservice.messaging.LocalJMSServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The device jobs of /api/devices through the running manager and its agent: listing, details,
 * names and groups, allowing, blocking and deleting, quiet times, alerts, the agent's log and
 * following network shares.
 */
class DeviceJobsTest extends AgentTestBase {

    private static final String D = "/api/devices";

    /**
     * An absent log reads as an empty string, so checks on it are false rather than throwing
     * before the agent writes it.
     */
    static String agentLog() throws Exception {
        Path f = agentFolder.resolve("agent-log.txt");
        return Files.exists(f) ? Files.readString(f) : "";
    }

    static JsonObject obj(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * Matches the exact text "deviceId":"<id>", so it depends on the answer having no space around
     * the colon.
     */
    static boolean listed(String path, String id) throws Exception {
        HttpResponse<String> r = get(path, token);
        assertEquals(200, r.statusCode(), r.body());
        return r.body().contains("\"deviceId\":\"" + id + "\"");
    }

    /** A quiet time all day on every day of the week. */
    static String allDayQuiet() {
        // Passes qtType 1 with both start and end at midnight.
        return quietEveryDay(1, LocalTime.MIDNIGHT, LocalTime.MIDNIGHT);
    }

    /** A quiet time of the type (its ordinal) on every day of the week. */
    static String quietEveryDay(int qtType, LocalTime start, LocalTime end) {
        // Days are keyed "1" to "7" with identical fields; for day 1, 00:00 to 00:00 gives
        // "1":{"qtType":1,"dayOfWeek":1,"start_hour":0,"start_minute":0,"end_hour":0,"end_minute":0}.
        StringBuilder days = new StringBuilder();
        for (int d = 1; d <= 7; d++) {
            days.append(d > 1 ? "," : "").append("\"").append(d).append("\":{\"qtType\":").append(qtType)
                    .append(",\"dayOfWeek\":").append(d).append(",\"start_hour\":").append(start.getHour())
                    .append(",\"start_minute\":").append(start.getMinute()).append(",\"end_hour\":").append(end.getHour())
                    .append(",\"end_minute\":").append(end.getMinute()).append("}");
        }
        return "{\"days\":{" + days + "},\"hasAnySet\":true}";
    }

    // ---- the jobs ----

    @Test
    void listsTheAgentByTypeAndStateWithItsDetailsAndCounts() throws Exception {
        // The agent must appear under some list paths and type values and be absent from others.
        assertTrue(listed(D + "/all", deviceId));
        assertTrue(listed(D + "/endpointandfileserver/true", deviceId));
        assertTrue(listed(D + "/types/2/true", deviceId));
        assertTrue(listed(D + "/types/64/false", deviceId));
        assertFalse(listed(D + "/types/4/false", deviceId));
        assertFalse(listed(D + "/alfresco/false", deviceId));
        assertFalse(listed(D + "/o365/false", deviceId));

        JsonObject d = obj(get(D + "/device/" + deviceId, token));
        assertTrue(d.get("connected").getAsBoolean());
        assertFalse(d.get("hostname").getAsString().isEmpty(), d.toString());
        // A random id is unknown, so the details call answers 404.
        assertEquals(404, get(D + "/device/" + UUID.randomUUID(), token).statusCode());
        // One known and one unknown id: only the known device comes back.
        String some = postForm(D + "/devices", token, Map.of("deviceIds", deviceId + "," + UUID.randomUUID())).body();
        assertEquals(1, JsonParser.parseString(some).getAsJsonArray().size(), some);

        JsonObject counts = obj(get(D + "/counts", token));
        assertTrue(counts.get("connectedEndpoints").getAsInt() >= 1, counts.toString());
        assertTrue(counts.get("maxEndpoints").getAsInt() >= counts.get("connectedEndpoints").getAsInt(), counts.toString());
    }

    /** The agent's fixed figures come with its registration, its live ones every half minute. */
    @Test
    void diagnosticsShowTheAgentsSystemAndLiveFigures() throws Exception {
        // Waits until agentFreeMemory is something other than "No Data", that is, until a live
        // figure has arrived.
        JsonObject diag = await("live diagnostics", 60, () -> obj(get(D + "/diagnostics/" + deviceId, token)),
                o -> !"No Data".equals(o.get("agentFreeMemory").getAsString()));
        // The agent runs on this machine, so its OS name and processor count must equal the test
        // JVM's own.
        assertEquals(System.getProperty("os.name"), diag.get("osName").getAsString(), diag.toString());
        assertEquals(Integer.toString(Runtime.getRuntime().availableProcessors()),
                diag.get("numProcessors").getAsString(), diag.toString());
        assertFalse(diag.get("agentUptime").getAsString().isEmpty(), diag.toString());
        JsonObject none = obj(get(D + "/diagnostics/" + UUID.randomUUID(), token));
        // For an unknown device, osName is either absent or JSON null.
        assertTrue(!none.has("osName") || none.get("osName").isJsonNull(), none.toString());
        assertEquals("No Data", none.get("agentFreeMemory").getAsString());
    }

    @Test
    void displayNameAndGroupsAreKept() throws Exception {
        String name = "DevName" + deviceId.substring(0, 8);
        String group = "DevGroup" + deviceId.substring(0, 8);
        assertEquals("true", postForm(D + "/setdisplayname", token, Map.of("deviceId", deviceId, "displayname", name)).body());
        assertEquals("true", postForm(D + "/setgroups", token, Map.of("deviceId", deviceId, "groups", group + ",Other")).body());
        JsonObject d = device(deviceId);
        assertEquals(name, d.get("displayName").getAsString());
        // The comma-separated groups come back as a JSON array in the order given.
        assertEquals("[\"" + group + "\",\"Other\"]", d.get("groups").toString());
        assertTrue(get(D + "/getallgroups", token).body().contains("\"" + group + "\""));
        // Setting a name on an unknown device answers "false".
        assertEquals("false", postForm(D + "/setdisplayname", token,
                Map.of("deviceId", UUID.randomUUID().toString(), "displayname", "x")).body());
    }

    /**
     * A blocked agent is refused: it shows as not connected, and what it sends (results) is not
     * taken until it is allowed again; a deleted one is no longer listed.
     */
    @Test
    void blockedAgentIsRefusedUntilAllowedAndDeletedAgentIsGone() throws Exception {
        String id = UUID.randomUUID().toString();
        // A separate agent in its own folder, so blocking it leaves the shared agent connected for
        // the other tests.
        Path folder = Files.createTempDirectory("ascema-agent-test");
        Process p = startAgent(id, folder);
        try {
            awaitConnected(id);
            Path dir = Files.createTempDirectory("devblock");
            write(dir.resolve("before.txt"), "ZQ70001");
            // The folder holds one file with ZQ70001, which the shared regex is expected to find
            // so that before.txt shows up in the results.
            String templateId = addTemplate("devBlock", "MEDIUM", dir, regex);
            // overrideQuietTime true, so a quiet time cannot hold this run back.
            String instanceId = postRun(templateId, "devBlockRun", id, true);
            await("results of " + instanceId, 90, () -> results(instanceId), s -> s.contains("before.txt"));

            assertEquals("true", get(D + "/block/" + id, token).body());
            JsonObject d = device(id);
            assertFalse(d.get("validated").getAsBoolean());
            assertFalse(d.get("connected").getAsBoolean());
            // A result sent while the device is blocked, which must never reach the results.
            sendResult(instanceId, id, "while-blocked.txt");
            // the agent learns at its next ping that it is refused, and tries to register in vain
            await("the agent to be refused", 90, () -> Files.readString(folder.resolve("agent-log.txt")),
                    s -> s.contains("(Connection Lost)") && s.indexOf("Registration refused", s.indexOf("(Connection Lost)")) > 0);
            assertFalse(device(id).get("connected").getAsBoolean());

            assertEquals("true", get(D + "/allow/" + id, token).body());
            await("device " + id + " to come back", 90, () -> device(id), o -> o.get("connected").getAsBoolean());
            sendResult(instanceId, id, "after-allow.txt");
            String after = await("result after allow", 30, () -> results(instanceId), s -> s.contains("after-allow.txt"));
            // Even after the device is allowed again, the result sent while it was blocked is
            // absent.
            assertFalse(after.contains("while-blocked.txt"), after);

            assertEquals("true", get(D + "/delete/" + id, token).body());
            // device gives null once the device is deleted.
            assertNull(device(id));
            // Blocking a deleted device answers "false".
            assertEquals("false", get(D + "/block/" + id, token).body());
        } finally {
            // Stops the extra agent whatever the outcome, so no process is left running.
            stop(p);
        }
    }

    /** A result as the agent sends it on the large queue, handed to the manager's receiving code. */
    static void sendResult(String instanceId, String id, String file) throws Exception {
        // Serialised as the agent would send it, with match text ZQ70002.
        byte[] bytes = ExportJobsTest.result(instanceId, id, file, "ZQ70002", Instant.now()).toByteBuffer().array();
        // The JSON header names the device and the bytes carry the result, as on the large queue.
        bean(LocalJMSServer.class).processLargeMessage(MessageSerialiser.toJson(new RespondToJobMessage(id)), bytes);
    }

    static String postRun(String templateId, String name, String id, boolean overrideQuietTime) throws Exception {
        HttpResponse<String> r = postJson("/api/unified/run", token, "{\"templateId\":\"" + templateId
                + "\",\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,"
                + "\"deviceIds\":[\"" + id + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":"
                + overrideQuietTime + "}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        // Takes the instance id from taskInstanceId when present, otherwise from id.
        return (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();
    }

    /**
     * A job does not start on a device in its quiet time: it waits paused, and the quiet time
     * scheduler starts it once the quiet time is taken away.
     */
    @Test
    void jobWaitsOutTheQuietTimeAndStartsAfterIt() throws Exception {
        // Limits the quiet check to this one device rather than all devices.
        Map<String, String> one = Map.of("all", "false", "deviceIds", deviceId);
        try {
            assertEquals("true", postForm(D + "/setquiet", token, Map.of("deviceId", deviceId, "quiettime", allDayQuiet())).body());
            assertEquals("true", postForm(D + "/checkquiet", token, one).body());
            assertTrue(device(deviceId).getAsJsonObject("quietTimes").get("hasAnySet").getAsBoolean());

            Path dir = Files.createTempDirectory("devquiet");
            write(dir.resolve("quiet.txt"), "ZQ80001");
            String templateId = addTemplate("devQuiet", "MEDIUM", dir, regex);
            String instanceId = postRun(templateId, "devQuietRun", deviceId, false);
            // The job must first be counted under numPausedQuiet before the absence of results
            // means anything.
            awaitState(templateId, instanceId, "numPausedQuiet");
            // Five seconds in which a job that wrongly started could have reported its file.
            Thread.sleep(5000);
            assertFalse(results(instanceId).contains("quiet.txt"));

            assertEquals("true", postForm(D + "/unsetquiet", token, Map.of("deviceId", deviceId)).body());
            // With the quiet time gone, the same check answers "false".
            assertEquals("false", postForm(D + "/checkquiet", token, one).body());
            await("results after the quiet time", 150, () -> results(instanceId), s -> s.contains("quiet.txt"));
        } finally {
            // Removed again in any case so later tests' jobs are not held.
            postForm(D + "/unsetquiet", token, Map.of("deviceId", deviceId));
        }
    }

    /** A timed quiet time that runs over midnight (end before start) holds the hours after its start. */
    @Test
    void quietTimeOverMidnightHoldsTheHoursAfterItsStart() throws Exception {
        // Start one minute ago and end one minute before that: at 10:00 this is 09:59 to 09:58,
        // running through midnight, so now lies inside. LocalTime wraps near 00:00, so the case
        // holds at any hour.
        LocalTime start = LocalTime.now().minusMinutes(1);
        try {
            assertEquals("true", postForm(D + "/setquiet", token,
                    Map.of("deviceId", deviceId, "quiettime", quietEveryDay(2, start, start.minusMinutes(1)))).body());
            assertEquals("true", postForm(D + "/checkquiet", token, Map.of("all", "false", "deviceIds", deviceId)).body());
        } finally {
            postForm(D + "/unsetquiet", token, Map.of("deviceId", deviceId));
        }
    }

    /** The alert pops up on the agent (it logs it) and goes by mail to the device's user. */
    @Test
    void alertReachesTheAgentAndTheUsersMailbox() throws Exception {
        String title = "DevAlert" + deviceId.substring(0, 8);
        String email = "user-" + deviceId.substring(0, 8) + "@example.org";
        // A PATCH with the address in the query string sets the device's user email.
        assertEquals(200, send("PATCH", D + "/email/" + deviceId + "?email=" + email, token, null, null).statusCode());
        // Waits until the device details show the new address before the alert is sent.
        await("email to be set", 30, () -> device(deviceId), d -> email.equals(d.get("userEmail").getAsString()));
        try (SmtpListener smtp = new SmtpListener()) {
            // Mail on, pointed at the listener's port, while the alert is posted.
            withAlertConfig(true, smtp.port, () -> assertEquals("true", postForm(D + "/alert/" + deviceId, token,
                    Map.of("alert", "{\"title\":\"" + title + "\",\"body\":\"Please look\"}", "link", "x")).body()));
            await("the mail", 30, () -> smtp.received.toString(), s -> s.contains("Subject: " + title));
            // The RCPT TO envelope line proves the mail went to the device's user.
            assertTrue(smtp.received.toString().contains("RCPT TO:<" + email + ">"), smtp.received.toString());
        }
        // The agent logs the popup as "Alert: " followed by the title and body.
        await("the agent to show the alert", 30, DeviceJobsTest::agentLog, s -> s.contains("Alert: " + title + " Please look"));
    }

    @Test
    void alertToSeveralDevicesReachesEachKnownAgent() throws Exception {
        String title = "DevMulti" + deviceId.substring(0, 8);
        // Mail off, so no SMTP settings are posted and port 0 goes unused.
        withAlertConfig(false, 0, () -> assertEquals("true", postForm(D + "/alertmultiple", token,
                Map.of("deviceIds", deviceId + "," + UUID.randomUUID(),
                        "alert", "{\"title\":\"" + title + "\",\"body\":\"to all\"}")).body()));
        await("the agent to show the alert", 30, DeviceJobsTest::agentLog, s -> s.contains("Alert: " + title + " to all"));
    }

    @Test
    void defaultAlertIsStored() throws Exception {
        String title = "DevDefault" + deviceId.substring(0, 8);
        // Stores the default alert and then reads it back through GET on the same path.
        assertEquals(200, postForm(D + "/defaultalert", token,
                Map.of("alertstring", "{\"title\":\"" + title + "\",\"body\":\"default body\"}")).statusCode());
        JsonObject a = obj(get(D + "/defaultalert", token));
        assertEquals(title, a.get("title").getAsString());
        assertEquals("default body", a.get("body").getAsString());
    }

    @Test
    void fetchesTheAgentsLog() throws Exception {
        HttpResponse<String> r = get(D + "/log/" + deviceId, token);
        assertEquals(200, r.statusCode(), r.body());
        // The agent's log, fetched through the manager, must contain the agent's start-up line.
        assertTrue(r.body().contains("Running as ENDPOINT"), r.body());
    }

    @Test
    void followNetworkSharesReachesTheAgentsSettings() throws Exception {
        Path props = agentFolder.resolve("agent.properties");
        // Turns following on and then off; each value is checked in the device details and then in
        // the agent's own properties file.
        for (boolean follow : new boolean[] {true, false}) {
            assertEquals("true", send("PATCH", D + "/devicefollownetwork/" + deviceId + "?follow=" + follow, token,
                    null, null).body());
            assertEquals(follow, device(deviceId).get("followNetworkShares").getAsBoolean());
            await("the agent to keep follow=" + follow, 30, () -> Files.readString(props),
                    s -> s.contains("FOLLOW_NETWORK_SHARES=" + follow));
        }
    }

    // ---- alert settings and a mail server ----

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with popup alerts on (and mail through the given port when mail is set), then puts back the settings. */
    static void withAlertConfig(boolean mail, int smtpPort, Step step) throws Exception {
        String s = "/api/admin/settings";
        // The current settings are read first, so the finally block can post them back unchanged.
        String oldConfig = get(s + "/alertconfig", token).body();
        String oldSmtp = get(s + "/smtp", token).body();
        try {
            postForm(s + "/alertconfig", token, Map.of("settings", "{\"alertByEmail\":" + mail
                    + ",\"alertByPopup\":true,\"alertByO365Email\":false,\"alertByGmail\":false,\"repeatAlerts\":false}"));
            // SMTP settings are posted only when mail is on.
            if (mail) {
                postForm(s + "/smtp", token, Map.of("settings", "{\"host\":\"127.0.0.1\",\"port\":" + smtpPort
                        + ",\"protocol\":\"smtp\",\"useSSL\":false,\"useStartSSL\":false,\"user\":\"\",\"pwd\":\"\","
                        + "\"fromEmail\":\"alerts@example.org\",\"ccEmail\":\"\"}"));
            }
            step.run();
        } finally {
            postForm(s + "/alertconfig", token, Map.of("settings", oldConfig));
            // SMTP is restored even when it was not changed, which posts back the same value.
            postForm(s + "/smtp", token, Map.of("settings", oldSmtp));
        }
    }

    /** A mail server on 127.0.0.1 that takes every message and keeps the whole conversation. */
    static final class SmtpListener implements AutoCloseable {
        final ServerSocket server;
        final int port;
        /**
         * StringBuffer because the serving thread appends while the test thread reads.
         */
        final StringBuffer received = new StringBuffer();

        SmtpListener() throws Exception {
            // Port 0 takes any free port; the server listens on loopback only, with a backlog of
            // 5.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            Thread t = new Thread(this::serve, "test-smtp");
            // A daemon thread, so an unclosed listener does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        private void serve() {
            // Serves one connection at a time until close; closing makes accept throw, the catch
            // swallows it and the loop ends.
            while (!server.isClosed()) {
                try (Socket s = server.accept(); BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    OutputStream out = s.getOutputStream();
                    // The 220 greeting must come before the client sends anything.
                    reply(out, "220 localhost");
                    boolean data = false;
                    // Every line is recorded, message text included; in data mode lines get no
                    // reply until a lone "." ends the message.
                    for (String line; (line = in.readLine()) != null; ) {
                        received.append(line).append('\n');
                        if (data) {
                            if (line.equals(".")) {
                                data = false;
                                reply(out, "250 OK");
                            }
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            // From here on, lines are message text rather than commands.
                            data = true;
                            reply(out, "354 go on");
                        } else if (line.toUpperCase().startsWith("QUIT")) {
                            // QUIT ends only this connection; the loop then waits for the next
                            // one.
                            reply(out, "221 bye");
                            break;
                        } else {
                            // Any other command, such as HELO, MAIL FROM or RCPT TO, is accepted
                            // with 250.
                            reply(out, "250 OK");
                        }
                    }
                } catch (Exception ex) {
                    // closed
                }
            }
        }

        private static void reply(OutputStream out, String line) throws Exception {
            // Each reply is one ASCII line ending in CRLF, flushed at once so the client is not
            // left waiting.
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }
}
