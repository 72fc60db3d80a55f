/*
 * Sets up one registered device and a search on it whose results are sent dated yesterday, then
 * reads them back through the dashboard, hero and SSE endpoints. The setup waits for yesterday's
 * start-up daily record before sending the results, so a rebuilt record can be compared with it.
 * The job is then moved to RUNNING and DONE, because results of a running job are not counted. The
 * token, device and first instance are static and shared by all tests, and the device is deleted
 * after them. Registration, search and result helpers come from ExportJobsTest.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.managerpersistence.IDailyRecordRepository;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobStateUpdater;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dashboard totals and top devices, the hero (trend) numbers built from daily records, and the
 * live SSE stream, fed by results that come in through the manager's own receiving code for a
 * search whose job on the device has finished.
 */
class DashboardJobsTest extends ManagerTestBase {

    static String token;
    static String deviceId;
    static String instanceId;
    /**
     * Fixed once when the class loads, so every request here asks for the same day.
     */
    static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);

    @BeforeAll
    static void finishedSearchWithResults() throws Exception {
        token = adminToken();
        // Hands the login to ExportJobsTest, whose static helpers are called below.
        ExportJobsTest.token = token;
        // the start-up daily record comes first, so the results below are not yet in it
        IDailyRecordRepository repo = bean(IDailyRecordRepository.class);
        // The predicate b -> b waits until existsById answers true.
        AgentTestBase.await("start-up daily record", 60, () -> repo.existsById(YESTERDAY), b -> b);
        deviceId = ExportJobsTest.registerDevice("dashhost");
        // The first eight characters of the device id keep search names from clashing with other
        // tests and runs.
        instanceId = ExportJobsTest.runSearch("dashSearch" + deviceId.substring(0, 8), deviceId);
        // found yesterday, so yesterday's daily record counts them
        ExportJobsTest.send(instanceId, deviceId, Instant.now().minus(1, ChronoUnit.DAYS));
        JobStateUpdater states = bean(JobStateUpdater.class);
        // RUNNING comes before DONE, and only DONE makes the results count on the dashboard.
        states.updateJobState(instanceId, deviceId, JobState.RUNNING, Optional.empty(), "", null);
        states.updateJobState(instanceId, deviceId, JobState.DONE, Optional.empty(), "", null);
    }

    @AfterAll
    static void deleteDevice() throws Exception {
        get("/api/devices/delete/" + deviceId, token);
    }

    /** This test's device among the dashboard's top devices. */
    static JsonObject topDevice() throws Exception {
        // Throws an AssertionError carrying the whole body when the device is not among the top
        // devices.
        String body = get("/api/dashboard/dashboardnumbers/100000", token).body();
        for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("topDevices")) {
            if (deviceId.equals(e.getAsJsonObject().get("deviceId").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(body);
    }

    @Test
    void dashboardListsTheDeviceWithItsMatches() throws Exception {
        JsonObject top = topDevice();
        // The setup results give three matches, each in its own file.
        assertEquals(3, top.get("totalMatches").getAsInt(), top.toString());
        assertEquals(3, top.get("totalFilesWithMatches").getAsInt(), top.toString());
        HttpResponse<String> totals = get("/api/dashboard/tasktotals", token);
        assertEquals(200, totals.statusCode(), totals.body());
        assertTrue(JsonParser.parseString(totals.body()).getAsJsonObject().has("searchTotals"), totals.body());
    }

    static int found() throws Exception {
        HttpResponse<String> r = postForm("/api/hero/headlinenumbers", token,
                Map.of("from", YESTERDAY.toString(), "to", YESTERDAY.toString(), "tp", "0"));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("totalmatchesfound").getAsInt();
    }

    @Test
    void rebuiltDailyRecordCountsTheResults() throws Exception {
        // The start-up record was written before the setup results existed, so deleting and
        // rebuilding it should add exactly those three matches.
        int before = found();
        bean(IDailyRecordRepository.class).deleteById(YESTERDAY);
        assertEquals(200, get("/api/hero/updatedailyrecords", token).statusCode());
        assertEquals(before + 3, found());
        String last = get("/api/hero/last/0", token).body();
        assertTrue(last.contains(YESTERDAY.toString()), last);
        HttpResponse<String> records = postForm("/api/hero/dailyrecords", token,
                Map.of("from", YESTERDAY.toString(), "to", YESTERDAY.toString(), "tp", "0"));
        JsonArray days = JsonParser.parseString(records.body()).getAsJsonArray();
        assertEquals(1, days.size(), records.body());
        assertEquals(before + 3, days.get(0).getAsJsonObject().getAsJsonObject("countsByStatusAndReason")
                .get("total").getAsInt(), records.body());
    }

    @Test
    void heroRangeIsRoundedInwardToWholePeriods() throws Exception {
        // Worked case with tp 2: from 2025-01-15 rounds up to 2025-02-01 and to 2025-04-10 rounds
        // down to 2025-03-31, leaving February and March as two whole periods.
        HttpResponse<String> r = postForm("/api/hero/range", token,
                Map.of("from", "2025-01-15", "to", "2025-04-10", "tp", "2"));
        JsonObject range = JsonParser.parseString(r.body()).getAsJsonObject();
        assertEquals("2025-02-01", range.get("startRangedData").getAsString(), r.body());
        assertEquals("2025-03-31", range.get("endRangeData").getAsString(), r.body());
        assertEquals(2, range.get("numDataPointsAvailable").getAsInt(), r.body());
    }

    /** The lines of a new SSE stream, as they come. */
    static List<String> subscribe() {
        // Lines are appended on the HTTP client's thread while the test reads them, hence a
        // thread-safe list.
        List<String> lines = new CopyOnWriteArrayList<>();
        // sendAsync returns at once; lines arrive in the background for as long as the stream
        // stays open, and it is not closed here.
        HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + uiPort
                + "/api/async/sse")).header("Accept", "text/event-stream").build(),
                HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(lines::add));
        return lines;
    }

    static void addResult(String instance, String device, String file) throws Exception {
        // Hands the result straight to the manager's ResultsReciever bean with match text ZQ20000,
        // stamped now.
        bean(ResultsReciever.class).addResult(ExportJobsTest.result(instance, device, file, "ZQ20000", Instant.now()));
    }

    /** The results-available events of the stream for the instance. */
    static List<JsonObject> resultEvents(List<String> lines, String instance) {
        // SSE data lines begin with "data:", and substring(5) drops that prefix to leave the JSON.
        // Result events are those carrying "count" and the instance id.
        return lines.stream().filter(l -> l.startsWith("data:") && l.contains(instance) && l.contains("\"count\""))
                .map(l -> JsonParser.parseString(l.substring(5)).getAsJsonObject()).collect(Collectors.toList());
    }

    @Test
    void sseStreamTellsOfNewResults() throws Exception {
        List<String> lines = subscribe();
        String instance = ExportJobsTest.runSearch("sseSearch" + deviceId.substring(0, 8), deviceId);
        // results messages go out at most once a second: send until one is told of
        for (int i = 0; i < 10 && resultEvents(lines, instance).isEmpty(); i++) {
            Thread.sleep(1100);
            addResult(instance, deviceId, "sse" + i + ".txt");
        }
        // get(0) throws if no event arrived in the tries above.
        Thread.sleep(500);
        JsonObject event = resultEvents(lines, instance).get(0);
        assertEquals(deviceId, event.get("deviceId").getAsString(), event.toString());
    }

    @Test
    void sseStreamTellsOfJobStateChanges() throws Exception {
        List<String> lines = subscribe();
        String instance = ExportJobsTest.runSearch("sseState" + deviceId.substring(0, 8), deviceId);
        bean(JobStateUpdater.class).updateJobState(instance, deviceId, JobState.RUNNING, Optional.empty(), "", null);
        // await returns the first line that names the task, which also settles its condition.
        String line = AgentTestBase.await("job update", 10, () -> lines.stream()
                .filter(l -> l.contains("\"taskId\":\"" + instance + "\"")).findFirst().orElse(null), l -> true);
        // The state is sent as the enum's ordinal.
        assertEquals(JobState.RUNNING.ordinal(), JsonParser.parseString(line.substring(5)).getAsJsonObject()
                .get("state").getAsInt(), line);
    }

    @Test
    void resultsOfTheSameSecondAreToldOfTogether() throws Exception {
        List<String> lines = subscribe();
        String instance = ExportJobsTest.runSearch("sseBurst" + deviceId.substring(0, 8), deviceId);
        // results held back by earlier tests go out within a second, and restart the window
        Thread.sleep(2100);
        for (int i = 0; i < 3; i++) {
            addResult(instance, deviceId, "burst" + i + ".txt");
        }
        // Waiting past a second puts after.txt outside the window of the three burst results.
        Thread.sleep(1100);
        addResult(instance, deviceId, "after.txt");
        List<JsonObject> events = AgentTestBase.await("results events", 10, () -> resultEvents(lines, instance),
                l -> l.stream().mapToInt(e -> e.get("count").getAsInt()).sum() == 4);
        // the first goes out at once, those held back within the second go out together later
        assertEquals(1, events.get(0).get("count").getAsInt(), events.toString());
        // Fewer events than results means some results were told of in a single event.
        assertTrue(events.size() < 4, events.toString());
    }

    @Test
    void resultsOfAJobStillRunningAreNotCounted() throws Exception {
        String instance = ExportJobsTest.runSearch("dashRunning" + deviceId.substring(0, 8), deviceId);
        bean(JobStateUpdater.class).updateJobState(instance, deviceId, JobState.RUNNING, Optional.empty(), "", null);
        addResult(instance, deviceId, "running.txt");
        // Still the three setup matches; running.txt, whose job is still RUNNING, adds nothing.
        assertEquals(3, topDevice().get("totalMatches").getAsInt());
    }
}
