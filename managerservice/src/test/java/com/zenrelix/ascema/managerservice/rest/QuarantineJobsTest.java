package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Confirm, open-file and quarantine jobs on results of a real search, through the manager and the
 * agent, and the agent's recovery of a quarantine folder from its command line.
 */
class QuarantineJobsTest extends AgentTestBase {

    // ---- helpers ----

    /** Searches the folder for the regex pattern and returns the instance id once every named file is listed. */
    static String search(Path dir, String name, String... files) throws Exception {
        String templateId = addTemplate(name, "HIGH", dir, regex);
        String instanceId = run(templateId, name + "Run", "HIGH");
        // Waits up to 120 for the results text to name every file. With no files given, allMatch
        // is true and the first reply ends the wait.
        await("results of " + instanceId, 120, () -> results(instanceId), s -> Stream.of(files).allMatch(s::contains));
        return instanceId;
    }

    /** The results of an instance with the given status (ordinal of ResultStatus), as a tree. */
    static JsonArray withStatus(String instanceId, int status) throws Exception {
        // Built as text. Status is one ordinal; just-found results are read under 0. Only the
        // first 1000 rows come back, far more than the three files any test here finds.
        String req = "{\"taskIds\":[\"" + instanceId + "\"],\"statuses\":[" + status + "],\"filterString\":\"\","
                + "\"showIgnore\":true,\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":1000}";
        HttpResponse<String> r = postForm("/api/results/get", token, Map.of("req", req));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("dataPoints");
    }

    /** The match (leaf) under the named file in a results tree, or null. */
    static JsonObject leaf(JsonArray nodes, String fileName) {
        // Depth-first; the first leaf with the name wins. Every node the loop passes, leaves
        // included, needs a children array: Gson gives null for a missing member, and the loop
        // would fail on it.
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("isLeafNode").getAsBoolean() && fileName.equals(n.get("fileName").getAsString())) {
                return n;
            }
            JsonObject below = leaf(n.getAsJsonArray("children"), fileName);
            if (below != null) {
                return below;
            }
        }
        return null;
    }

    /**
     * Polls up to 60 for the leaf under that status; the predicate accepts whatever the lookup
     * returns.
     */
    static JsonObject awaitLeaf(String instanceId, int status, String fileName) throws Exception {
        return await(fileName + " with status " + status, 60, () -> leaf(withStatus(instanceId, status), fileName),
                n -> true);
    }

    static void confirm(String instanceId, JsonObject leaf) throws Exception {
        // Confirms one match only: the results array holds just this leaf's result, and filePath
        // and subPath come from the same leaf.
        JsonArray matches = new JsonArray();
        matches.add(leaf.get("result"));
        JsonObject c = new JsonObject();
        c.addProperty("searchInstanceId", instanceId);
        c.addProperty("priority", "HIGH");
        c.addProperty("deviceId", deviceId);
        c.add("results", matches);
        c.addProperty("filePath", leaf.get("filePath").getAsString());
        c.addProperty("subPath", leaf.get("subPath").getAsString());
        HttpResponse<String> r = postJson("/api/results/confirm", token, c.toString());
        // The manager answers "true" when it accepts the confirm.
        assertEquals("true", r.body(), r.body());
    }

    /** Sends a quarantine command (quarantine, revert or delete) and waits for the agent's outcome. */
    static JsonObject quarantineJob(String action, Path file, String quarantinePath) throws Exception {
        JsonObject c = new JsonObject();
        c.addProperty("deviceId", deviceId);
        c.addProperty("filePath", file.toString());
        // Empty for a quarantine, where no copy exists yet; for revert and delete it is the path
        // the manager reported.
        c.addProperty("quarantinePath", quarantinePath);
        c.addProperty("alertWhenDone", false);
        HttpResponse<String> r = postJson("/api/quarantine/" + action, token, c.toString());
        assertEquals(200, r.statusCode(), r.body());
        // The first reply's body is the task id. The wait returns that task's outcome, which must
        // carry the same id.
        HttpResponse<String> w = get("/api/quarantine/wait/" + r.body(), token);
        assertEquals(200, w.statusCode(), w.body());
        JsonObject update = JsonParser.parseString(w.body()).getAsJsonObject();
        assertEquals(r.body(), update.get("taskId").getAsString());
        return update;
    }

    /** The placeholder the agent leaves where it took a file away. */
    static Path placeholder(Path file) {
        String n = file.getFileName().toString();
        // The marker goes in before the last dot: secret.txt still ends in .txt, and a.tar.gz
        // keeps only .gz after it. A name without a dot gives -1, and substring throws.
        int dot = n.lastIndexOf('.');
        return file.resolveSibling(n.substring(0, dot) + "_CONTENT_QUARANTINED_BY_EXAMPLEVENDOR" + n.substring(dot));
    }

    /** Quarantines a file a search found; returns where the manager says its quarantined copy is. */
    static String quarantineFound(Path file, String name) throws Exception {
        String instanceId = search(file.getParent(), name, file.getFileName().toString());
        JsonObject done = quarantineJob("quarantine", file, "");
        assertTrue(done.get("success").getAsBoolean(), done.toString());
        // The original is gone, and a placeholder with the notice stands in its place.
        assertFalse(Files.exists(file));
        assertTrue(Files.readString(placeholder(file)).startsWith("This file has been quarantined by the "));
        // After quarantine the result is listed under status 4, and its quarantinePath is the
        // manager's record of the copy.
        return awaitLeaf(instanceId, 4, file.getFileName().toString()).get("quarantinePath").getAsString();
    }

    static String runRecover(Path folder, String did) throws Exception {
        // Starts the agent jar in a separate JVM from the same Java home, with a fresh working
        // folder of its own.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Path out = Files.createTempFile("recover", ".log");
        // Output and errors go to one file, which is returned whole for the assertions.
        Process p = new ProcessBuilder(java, "-Dascema.agent.workingfolder=" + Files.createTempDirectory("agrecover"),
                "-jar", agentJar().toString(), "-recover", folder.toString(), "-did", did)
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Fails if the process has not exited within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "recovery did not exit");
        return Files.readString(out);
    }

    // ---- the jobs ----

    /**
     * A confirm checks each file again on the device: a removed file and a file whose match was
     * taken out are resolved (CONFIRMED_RESOLVED, 3); a file that still matches keeps its status.
     */
    @Test
    void confirmResolvesRemovedAndChangedFilesAndKeepsAStillMatchingOne() throws Exception {
        Path dir = Files.createTempDirectory("qconfirm");
        write(dir.resolve("gone.txt"), "code ZQ40001 here");
        write(dir.resolve("changed.txt"), "code ZQ40002 here");
        write(dir.resolve("same.txt"), "code ZQ40003 here");
        String instanceId = search(dir, "qConfirm", "gone.txt", "changed.txt", "same.txt");
        // The snapshot is taken before the files change; its leaves still carry the matches the
        // confirms send.
        JsonArray found = withStatus(instanceId, 0);

        // The files are changed before the confirms, because the device checks each file again
        // when confirmed.
        Files.delete(dir.resolve("gone.txt"));
        write(dir.resolve("changed.txt"), "the code has been taken out");
        confirm(instanceId, leaf(found, "same.txt"));
        confirm(instanceId, leaf(found, "gone.txt"));
        confirm(instanceId, leaf(found, "changed.txt"));

        awaitLeaf(instanceId, 3, "gone.txt");
        awaitLeaf(instanceId, 3, "changed.txt");
        // same.txt stays under status 0 and never shows under 3.
        assertTrue(leaf(withStatus(instanceId, 0), "same.txt") != null);
        assertTrue(leaf(withStatus(instanceId, 3), "same.txt") == null);
    }

    /**
     * The agent is asked to open a result's file (headless, it logs the attempt); a file the manager
     * has no result for is refused.
     */
    @Test
    void openFileReachesTheAgentOnlyForAFileWithResults() throws Exception {
        Path dir = Files.createTempDirectory("qopen");
        Path file = dir.resolve("open-me.txt");
        write(file, "code ZQ40010 here");
        search(dir, "qOpen", "open-me.txt");

        // Accepted only because a search found this path on that device.
        assertEquals("true", postForm("/api/results/openfile", token,
                Map.of("path", file.toString(), "link", "", "devId", deviceId)).body());
        // Headless, the agent only logs the request, and the log line holds the full path.
        await("the agent's open-file log line", 30, () -> Files.readString(agentFolder.resolve("agent-log.txt")),
                s -> s.contains("Open file " + file));
        assertEquals("false", postForm("/api/results/openfile", token,
                Map.of("path", dir.resolve("never-found.txt").toString(), "link", "", "devId", deviceId)).body());
        // the manager serves its own copies of retrieved files only, never another path
        HttpResponse<String> outside = postForm("/api/retrieval/openfile", token, Map.of("path", file.toString()));
        // A path outside the manager's own copies gets 200 with an empty body, not an error
        // status.
        assertEquals(200, outside.statusCode());
        assertEquals("", outside.body());
    }

    /** Quarantine, then revert: the file comes back whole, the placeholder goes, the result is resolved. */
    @Test
    void quarantineThenRevertGivesBackTheSameBytes() throws Exception {
        Path dir = Files.createTempDirectory("qrevert");
        Path file = dir.resolve("secret.txt");
        // A random UUID makes the content unique, so equal bytes after revert show that this file
        // came back.
        byte[] bytes = ("code ZQ40020 here\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Files.write(file, bytes);
        String qPath = quarantineFound(file, "qRevert");
        // The reported path carries no suffix; the quarantined copy exists only in encrypted form,
        // with .enc appended.
        assertTrue(Files.exists(Path.of(qPath + ".enc")), qPath);
        assertFalse(Files.exists(Path.of(qPath)), "unencrypted copy left in quarantine");

        JsonObject done = quarantineJob("revert", file, qPath);
        assertTrue(done.get("success").getAsBoolean(), done.toString());
        assertArrayEquals(bytes, Files.readAllBytes(file));
        assertFalse(Files.exists(placeholder(file)));
        // The revert also removes the encrypted copy.
        assertFalse(Files.exists(Path.of(qPath + ".enc")));
    }

    /** Quarantine, then delete: neither the file, its placeholder nor its encrypted copy is left. */
    @Test
    void quarantineThenDeleteLeavesNothing() throws Exception {
        Path dir = Files.createTempDirectory("qdelete");
        Path file = dir.resolve("doomed.txt");
        write(file, "code ZQ40030 here");
        String qPath = quarantineFound(file, "qDelete");

        JsonObject done = quarantineJob("delete", file, qPath);
        assertTrue(done.get("success").getAsBoolean(), done.toString());
        assertFalse(Files.exists(file));
        assertFalse(Files.exists(placeholder(file)));
        assertFalse(Files.exists(Path.of(qPath + ".enc")));
    }

    /** The agent's -recover decrypts a quarantine folder with the right device id and refuses a wrong one. */
    @Test
    void recoverDecryptsAQuarantineFolderOnlyWithTheDeviceId() throws Exception {
        Path dir = Files.createTempDirectory("qrecover");
        Path file = dir.resolve("kept.txt");
        byte[] bytes = ("code ZQ40040 here\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Files.write(file, bytes);
        Path enc = Path.of(quarantineFound(file, "qRecover") + ".enc");

        Path right = Files.createTempDirectory("qright");
        Path wrong = Files.createTempDirectory("qwrong");
        // Each folder gets its own copy named kept.txt.enc, and recovery writes kept.txt beside
        // it.
        Files.copy(enc, right.resolve("kept.txt.enc"));
        Files.copy(enc, wrong.resolve("kept.txt.enc"));

        String ok = runRecover(right, deviceId);
        assertTrue(ok.contains("OK"), ok);
        assertArrayEquals(bytes, Files.readAllBytes(right.resolve("kept.txt")));

        // A random UUID, which is not this agent's device id.
        String refused = runRecover(wrong, UUID.randomUUID().toString());
        Path out = wrong.resolve("kept.txt");
        // a wrong key fails the padding check and leaves nothing; about 1 key in 256 passes that
        // check by chance, and then yields other bytes
        if (refused.contains("Failure - can't recover")) {
            assertFalse(Files.exists(out), refused);
        } else {
            assertFalse(Arrays.equals(bytes, Files.readAllBytes(out)), refused);
        }
    }

    /**
     * Bulk quarantine of a search's results on the device: the page of actionable results lists
     * the files, one job per file quarantines each, and the group shows while in flight.
     */
    @Test
    void bulkQuarantineOfAPageOfResults() throws Exception {
        Path dir = Files.createTempDirectory("qbulk");
        write(dir.resolve("b1.txt"), "code ZQ40061 here");
        write(dir.resolve("b2.txt"), "code ZQ40062 here");
        String templateId = addTemplate("qBulk", "HIGH", dir, regex);
        String instanceId = run(templateId, "qBulkRun", "HIGH");
        await("results of " + instanceId, 120, () -> results(instanceId), s -> s.contains("b1.txt") && s.contains("b2.txt"));
        // The device must be listed as having actionable results before the page is read.
        assertTrue(get("/api/quarantine/actionabledevices", token).body().contains(deviceId));

        // Filters by template and device and leaves out results already quarantined; page 0 of
        // size 50 holds both files.
        String filter = "{\"taskTemplateId\":\"" + templateId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"showQuarantined\":false,\"page\":0,\"size\":50}";
        JsonObject page = JsonParser.parseString(postForm("/api/quarantine/results", token, Map.of("filter", filter))
                .body()).getAsJsonObject();
        JsonArray data = page.getAsJsonArray("data");
        assertEquals(2, data.size(), page.toString());

        JsonObject bulk = new JsonObject();
        bulk.addProperty("deviceId", deviceId);
        bulk.addProperty("action", "QUARANTINE");
        // The page's data entries go in unchanged as the datapoints.
        bulk.add("datapoints", data);
        HttpResponse<String> r = postJson("/api/quarantine/performbulk", token, bulk.toString());
        assertEquals(200, r.statusCode(), r.body());
        // The reply is a job group; its name must show in the in-flight list.
        assertTrue(r.body().contains("Quarantine files on"), r.body());
        assertTrue(get("/api/quarantine/listinflight", token).body().contains(
                JsonParser.parseString(r.body()).getAsJsonObject().get("name").getAsString()));

        // Both files reach status 4; one is checked for being gone, the other for its placeholder.
        awaitLeaf(instanceId, 4, "b1.txt");
        awaitLeaf(instanceId, 4, "b2.txt");
        assertFalse(Files.exists(dir.resolve("b1.txt")));
        assertTrue(Files.exists(placeholder(dir.resolve("b2.txt"))));
    }

    // ---- the rules ----

    /**
     * A match the user marked resolved (RESOLVED_BY_USER, 2) that the confirm finds still in the
     * file is alerted again (ALERTED, 1).
     */
    @Test
    void confirmAlertsAgainAMatchMarkedResolvedThatIsStillThere() throws Exception {
        Path dir = Files.createTempDirectory("qrealert");
        write(dir.resolve("still.txt"), "code ZQ40070 here");
        String instanceId = search(dir, "qRealert", "still.txt");
        JsonObject leaf = leaf(withStatus(instanceId, 0), "still.txt");
        // Only the local copy of the result is set to 2 before the confirm, so the manager is told
        // the user resolved the match while the file still holds it.
        leaf.getAsJsonObject("result").addProperty("status", 2);
        confirm(instanceId, leaf);
        awaitLeaf(instanceId, 1, "still.txt");
    }

    /** Quarantining a file that is not there fails with the agent's reason, and the wait says so. */
    @Test
    void quarantineOfAMissingFileFailsWithItsReason() throws Exception {
        // The folder is new and the file is never written.
        Path missing = Files.createTempDirectory("qmissing").resolve("nothere.txt");
        JsonObject done = quarantineJob("quarantine", missing, "");
        assertFalse(done.get("success").getAsBoolean(), done.toString());
        assertTrue(done.get("failureMessage").getAsString().contains("File to quarantine not found"), done.toString());
    }

    /** A user's request to revert a file is taken for a known device only. */
    @Test
    void revertRequestIsTakenForAKnownDeviceOnly() throws Exception {
        String known = "{\"deviceId\":\"" + deviceId + "\",\"filePath\":\"/x/y.txt\",\"quarantinePath\":\"\",\"alertWhenDone\":false}";
        // Sent with no token. filePath need not exist; only deviceId decides the answer.
        assertEquals("true", postJson("/api/quarantine/revertrequest", null, known).body());
        // replace swaps the id, which appears only once in the text.
        String unknown = known.replace(deviceId, UUID.randomUUID().toString());
        assertEquals("false", postJson("/api/quarantine/revertrequest", null, unknown).body());
    }

    /** A revert whose original name has been taken puts the file back beside it, under another name. */
    @Test
    void revertOntoATakenNameRestoresUnderAnotherName() throws Exception {
        Path dir = Files.createTempDirectory("qtaken");
        Path file = dir.resolve("taken.txt");
        byte[] bytes = "code ZQ40050 here".getBytes(StandardCharsets.UTF_8);
        Files.write(file, bytes);
        String qPath = quarantineFound(file, "qTaken");
        // A new file takes the old name after the quarantine and before the revert.
        write(file, "a new file under the old name");

        JsonObject done = quarantineJob("revert", file, qPath);
        assertTrue(done.get("success").getAsBoolean(), done.toString());
        assertEquals("a new file under the old name", Files.readString(file));
        // ".unquarantined" is appended to the full name: taken.txt becomes
        // taken.txt.unquarantined.
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("taken.txt.unquarantined")));
        List<Path> left = Files.list(dir).toList();
        // Exactly two entries, the new file and the restored one, which shows the placeholder is
        // gone too.
        assertEquals(2, left.size(), left.toString());
    }
}
