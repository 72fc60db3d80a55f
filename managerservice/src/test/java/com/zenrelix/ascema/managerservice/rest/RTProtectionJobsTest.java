package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Real-time protection through the running manager and a real agent: a task watching a folder
 * on the device reports a matching file written there (alerted when the task alerts
 * automatically), until the device is stopped or removed.
 */
class RTProtectionJobsTest extends AgentTestBase {

    /** Creates an RT task watching the folder (special folder "Other") on the agent's device. */
    static String runRT(String name, Path folder, JsonObject pattern, boolean alert) throws Exception {
        // The name ends with the device id's first eight characters, so it differs per device. The
        // folder goes through JsonPrimitive so its separators and quotes are escaped as JSON.
        String body = "{\"name\":\"" + name + deviceId.substring(0, 8) + "\",\"runOnAllDevices\":false,\"alertAutomatically\":" + alert + ","
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + pattern + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"endpointFilter\":{\"syncFolders\":[],\"specialFolders\":[{\"type\":\"Other\",\"path\":"
                + new JsonPrimitive(folder.toString()) + "}]}}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
    }

    /** The state of the agent's device on the RT task, as /api/rtprotect/instance lists it. */
    static int deviceState(String instanceId) throws Exception {
        String body = get("/api/rtprotect/instance/" + instanceId, token).body();
        if (body.isEmpty()) {
            return -1; // the task is stored a moment after /run answers
        }
        JsonObject inst = JsonParser.parseString(body).getAsJsonObject();
        for (JsonElement e : inst.getAsJsonArray("states")) {
            if (deviceId.equals(e.getAsJsonObject().get("deviceId").getAsString())) {
                return e.getAsJsonObject().get("state").getAsInt();
            }
        }
        // Also -1 while the device is not yet listed. No ordinal is negative, so -1 never
        // satisfies an await.
        return -1;
    }

    static void awaitDeviceState(String instanceId, JobState state) throws Exception {
        // The endpoint reports the state as a number, which is compared with the enum's ordinal,
        // so JobState must keep the same order on both sides.
        await(state + " on " + instanceId, 60, () -> deviceState(instanceId), s -> s == state.ordinal());
    }

    /** The results of the task, found or alerted (AgentTestBase.results lists only found ones). */
    static String rtResults(String instanceId) throws Exception {
        // Statuses 0 and 1 take both found and alerted rows. Rows 1000 is far above what one task
        // reports here.
        String req = "{\"taskIds\":[\"" + instanceId + "\"],\"statuses\":[0,1],\"filterString\":\"\",\"showIgnore\":true,"
                + "\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":1000}";
        HttpResponse<String> r = postForm("/api/results/get", token, Map.of("req", req));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Writes the file again on each try until its result shows: the watcher may start a moment
     * after the job reports it runs.
     */
    static String awaitReported(String instanceId, Path f, String text) throws Exception {
        return await(f.getFileName() + " reported on " + instanceId, 60, () -> {
            // Rewriting on every try gives a watcher that started late a fresh write to see. The
            // second's sleep lets the agent send before the results are read.
            write(f, text);
            Thread.sleep(1000);
            return rtResults(instanceId);
        }, s -> s.contains(f.getFileName().toString()));
    }

    @Test
    void watchedFolderReportsAMatchUntilTheDeviceIsStoppedAndRemoved() throws Exception {
        Path dir = Files.createTempDirectory("agrt");
        String id = runRT("agRT", dir, regex, true);
        awaitDeviceState(id, JobState.RUNNING);
        // the task alerts automatically: the agent marks the match alerted as it sends it
        String hit = awaitReported(id, dir.resolve("rt-hit.txt"), "the order number is ZQ12345");
        assertTrue(hit.contains("\"displayStatus\":\"ALERTED\""), hit);

        get("/api/rtprotect/stopdevice/" + id + "/" + deviceId, token);
        // Wait for PAUSED before writing, or a file written while the stop is still on its way
        // could be reported and fail the check below.
        awaitDeviceState(id, JobState.PAUSED);
        write(dir.resolve("after-stop.txt"), "written while stopped ZQ12345");
        // A missing report can only be shown by waiting a fixed time; five seconds is well past
        // the second each positive report gets.
        Thread.sleep(5000);
        assertFalse(rtResults(id).contains("after-stop.txt"));

        assertEquals(200, get("/api/rtprotect/startdevice/" + id + "/" + deviceId, token).statusCode());
        awaitDeviceState(id, JobState.RUNNING);
        awaitReported(id, dir.resolve("after-start.txt"), "started again ZQ54321");

        get("/api/rtprotect/removedevice/" + id + "/" + deviceId, token);
        // As with the stop, the file is written only once the device is seen CANCELLED on the
        // task.
        awaitDeviceState(id, JobState.CANCELLED);
        write(dir.resolve("after-remove.txt"), "removed ZQ11111");
        Thread.sleep(5000);
        assertFalse(rtResults(id).contains("after-remove.txt"));
    }

    /** No result for a file without a match; without automatic alerts a match stays FOUND. */
    @Test
    void aFileWithoutAMatchGivesNoResult() throws Exception {
        Path dir = Files.createTempDirectory("agrtmiss");
        String id = runRT("agRTMiss", dir, regex, false);
        awaitDeviceState(id, JobState.RUNNING);
        write(dir.resolve("rt-miss.txt"), "nothing sensitive here");
        // the watcher reports files in the order written: once the marker shows, the miss was seen
        String res = awaitReported(id, dir.resolve("rt-marker.txt"), "a marker ZQ99999");
        assertFalse(res.contains("rt-miss.txt"), res);
        assertTrue(res.contains("\"displayStatus\":\"FOUND\""), res);

        // DELETE answers "true" once the task is removed.
        assertEquals("true", send("DELETE", "/api/rtprotect/delete/" + id, token, null, null).body());
        // once seen served for a moment after DELETE answered (the cancel's state update racing it)
        await(id + " deleted", 20, () -> get("/api/rtprotect/instance/" + id, token).body(), String::isEmpty);
    }

    /**
     * Quarantining a file the task found (the quarantine job) marks its RT result quarantined;
     * the placeholder left in the watched folder holds no match and gives no result.
     */
    @Test
    void quarantiningAReportedFileMarksItsResultQuarantined() throws Exception {
        Path dir = Files.createTempDirectory("agrtq");
        String id = runRT("agRTQ", dir, regex, false);
        awaitDeviceState(id, JobState.RUNNING);
        Path file = dir.resolve("rt-quarantine.txt");
        awaitReported(id, file, "quarantine me ZQ77777");

        JsonObject done = QuarantineJobsTest.quarantineJob("quarantine", file, "");
        assertTrue(done.get("success").getAsBoolean(), done.toString());
        QuarantineJobsTest.awaitLeaf(id, 4, file.getFileName().toString());
        // Gives the placeholder's write time to be scanned and reported, had it matched.
        Thread.sleep(3000);
        String res = rtResults(id);
        assertFalse(res.contains("_CONTENT_QUARANTINED_"), res);
    }

    @Test
    void syncFolderTypesLeaveOutNone() throws Exception {
        String sync = get("/api/rtprotect/syncfolders", token).body();
        assertTrue(sync.contains("\"OneDrive\""), sync);
        // "None" must not be offered as a sync folder type.
        assertFalse(sync.contains("\"None\""), sync);
        assertTrue(get("/api/rtprotect/specialfolders", token).body().contains("\"Other\""));
    }
}
