package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/**
 * The endpoint agent's jobs through the running manager: registration, searches and their results.
 */
class AgentJobsTest extends AgentTestBase {

    // ---- the jobs ----

    @Test
    void agentRegistersIsAllowedConnectsAndShowsGoneWhenStopped() throws Exception {
        // A second agent with its own random id, separate from the class's shared agent.
        String id = UUID.randomUUID().toString();
        Process p = startAgent(id);
        try {
            // A newly registered device starts unvalidated. awaitConnected then allows it.
            assertFalse(await("device " + id + " to register", 90, () -> device(id), o -> true)
                    .get("validated").getAsBoolean());
            JsonObject d = awaitConnected(id);
            assertTrue(d.get("connected").getAsBoolean());
        } finally {
            stop(p);
        }
        // After the process stops, the device must show disconnected within 90 s. Then it is
        // deleted so it does not count as an endpoint.
        await("device " + id + " to show gone", 90, () -> device(id), o -> !o.get("connected").getAsBoolean());
        get("/api/devices/delete/" + id, token);
    }

    @Test
    void searchSendsEachMatchingFileWithItsMatchesAndNoneOfTheOthers() throws Exception {
        // One hit per pattern kind: regex in text, keyword in a docx, regex inside a zip entry,
        // and file name by glob. Two files match nothing.
        Path dir = Files.createTempDirectory("agsearch");
        write(dir.resolve("regex-hit.txt"), "the order number is ZQ12345 for this month");
        docx(dir.resolve("keyword-hit.docx"), "A pink flamingo stood in the pond.");
        zip(dir.resolve("archive-hit.zip"), "inner.txt", "inside the zip sits ZQ54321 alone");
        write(dir.resolve("named.agsecret"), "nothing to see");
        write(dir.resolve("plain-miss.txt"), "no pattern here at all");
        docx(dir.resolve("plain-miss.docx"), "just an ordinary document");

        String templateId = addTemplate("agSearch", "MEDIUM", dir, regex, keyword, fileName);
        String instanceId = run(templateId, "agSearchRun", "MEDIUM");
        // Results can still be listed after the state shows done, so the results are polled until
        // the zip's result appears.
        awaitState(templateId, instanceId, "numDone");

        String res = await("results of " + instanceId, 30, () -> results(instanceId),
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
        // The regex has 2 results with 2 matches: one in regex-hit.txt and one in the zip's
        // inner.txt.
        assertTrue(totals.contains("{\"resultCount\":2,\"matchCount\":2,\"patternName\":\"" + regex.get("displayName").getAsString() + "\"}"), totals);
        assertTrue(totals.contains("\"resultCount\":1,\"matchCount\":1,\"patternName\":\"Keyword flamingo\""), totals);
        assertTrue(totals.contains("\"resultCount\":1,\"matchCount\":1,\"patternName\":\"Files named: *.agsecret\""),
                totals);
    }

    @Test
    void pauseResumeAndCancelActOnARunningJob() throws Exception {
        Path dir = Files.createTempDirectory("agpause");
        // 3000 files keep the job busy long enough to pause, resume and cancel it while it runs.
        // The run uses LOWEST priority.
        for (int i = 0; i < 3000; i++) {
            write(dir.resolve("f" + i + ".txt"), "file " + i + " holds flamingo and ZQ" + (10000 + i));
        }
        String templateId = addTemplate("agPause", "LOWEST", dir, regex, keyword);
        String instanceId = run(templateId, "agPauseRun", "LOWEST");
        awaitState(templateId, instanceId, "numRunning");

        // Each call must answer "true", and each state is awaited before the next call is made.
        assertEquals("true", postForm("/api/unified/pause", token,
                Map.of("searchJobInstanceId", instanceId, "deviceId", deviceId)).body());
        awaitState(templateId, instanceId, "numPaused");
        assertEquals("true", postForm("/api/unified/resume", token,
                Map.of("searchJobInstanceId", instanceId, "deviceId", deviceId)).body());
        awaitState(templateId, instanceId, "numRunning");
        assertEquals("true", postForm("/api/unified/cancel", token,
                Map.of("searchJobInstanceId", instanceId, "deviceId", deviceId)).body());
        awaitState(templateId, instanceId, "numCancelled");
    }

    /**
     * A second run of the same search: the agent walks the folder again and the manager lists
     * the new run's matches, a changed file's new match as new, an unchanged file's match as found
     * again (timesFound 2), and nothing for a file whose match was taken out.
     */
    @Test
    void secondRunReportsOnlyWhatChanged() throws Exception {
        Path dir = Files.createTempDirectory("agsecond");
        write(dir.resolve("same.txt"), "unchanged file with ZQ11111");
        write(dir.resolve("changed.txt"), "nothing yet");
        write(dir.resolve("gone.txt"), "this one has ZQ33333 for now");
        String templateId = addTemplate("agSecond", "MEDIUM", dir, regex);
        String first = run(templateId, "agSecondRun1", "MEDIUM");
        awaitState(templateId, first, "numDone");
        String r1 = await("results of " + first, 30, () -> results(first),
                s -> s.contains("same.txt") && s.contains("gone.txt"));
        assertFalse(r1.contains("changed.txt"), r1);

        // More than a second passes, so the rewritten files get a later modification time even
        // where times are kept in whole seconds.
        Thread.sleep(1100);
        write(dir.resolve("changed.txt"), "now it holds ZQ22222");
        write(dir.resolve("gone.txt"), "the match has been taken out");
        String second = run(templateId, "agSecondRun2", "MEDIUM");
        awaitState(templateId, second, "numDone");
        JsonArray r2 = JsonParser.parseString(await("results of " + second, 30, () -> results(second),
                s -> s.contains("changed.txt") && s.contains("same.txt"))).getAsJsonObject().getAsJsonArray("dataPoints");
        // changed.txt's match is new (1). same.txt's match is found for the second time (2).
        assertEquals(1, timesFound(r2, "changed.txt"), r2.toString());
        assertEquals(2, timesFound(r2, "same.txt"), r2.toString());
        assertFalse(r2.toString().contains("gone.txt"), r2.toString());
    }

    /** The timesFound of the match (leaf) under the named file in a results tree. */
    static int timesFound(JsonArray nodes, String fileName) {
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("isLeafNode").getAsBoolean() && fileName.equals(n.get("fileName").getAsString())) {
                return n.get("timesFound").getAsInt();
            }
            int below = timesFound(n.getAsJsonArray("children"), fileName);
            if (below > 0) {
                return below;
            }
        }
        return 0;
    }

    @Test
    void unreadableAndPasswordProtectedFilesAreReported() throws Exception {
        Path dir = Files.createTempDirectory("agunproc");
        // A .docx holding a few bytes that are not a readable document.
        Files.write(dir.resolve("broken.docx"), new byte[] {'P', 'K', 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        Path locked = dir.resolve("locked.docx");
        // A docx encrypted with a password in an agile-mode container. The keyword inside can only
        // be found by opening it.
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
        awaitState(templateId, instanceId, "numDone");

        // taskTemplateId takes the instance id here.
        String filter = "{\"taskTemplateId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"page\":0,\"size\":50}";
        String page = await("unprocessable files of " + instanceId, 30,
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
