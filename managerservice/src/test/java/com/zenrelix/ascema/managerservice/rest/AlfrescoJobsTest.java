package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.stubs.alfresco.AlfrescoStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.http.HttpResponse;
import java.util.Map;
import java.lang.reflect.Method;
import java.time.Instant;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionScheduler;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent as an Alfresco device, against the Alfresco stand-in (stubs) started here: its
 * credentials, the repository's aspects and a path check, through the manager. No licence is
 * installed: the manager takes one Alfresco agent without one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlfrescoJobsTest extends AgentTestBase {

    /**
     * Device type value sent in the credential calls, and expected back as the device's deviceType
     * once credentials are set.
     */
    static final int ALFRESCO = 2;
    static Process stub;
    static String host;
    /**
     * Set by test 3 once its search finishes; tests 4, 6 and 7 read it, so they need test 3 to
     * have run first.
     */
    static String searchInstance;

    @BeforeAll
    static void startTheStandIn() throws Exception {
        // Seeded credentials are the ones test 1 checks. ex:secret names cm:titled as its parent,
        // leaving two root aspects. payroll.txt matches the ZQ regex pattern, notes.txt holds the
        // keyword flamingo, and menu.txt matches neither.
        Path seed = Files.createTempFile("alfresco-seed", ".json");
        Files.writeString(seed, """
                {"user":"alfadmin","password":"alf-pass",
                 "aspects":[{"id":"cm:titled","title":"Titled","description":"Title and description"},
                            {"id":"cm:auditable","title":"Auditable","description":"Who and when"},
                            {"id":"ex:secret","title":"Secret","description":"Holds secrets","parentId":"cm:titled"}],
                 "folders":["/User Homes/alice"],
                 "files":[{"path":"/Sites/finance/documentLibrary/payroll.txt","content":"staff order ZQ12345","owner":"bob"},
                          {"path":"/Sites/finance/documentLibrary/menu.txt","content":"soup of the day","owner":"bob"},
                          {"path":"/User Homes/alice/notes.txt","content":"a pink flamingo","owner":"alice"}]}
                """);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AlfrescoStub.class.getName(),
                "0", seed.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        assertTrue(line != null && line.startsWith("listening on "), line);
        // Everything after the prefix is the address, e.g. a line "listening on X" gives host "X".
        host = line.substring("listening on ".length());
    }

    @AfterAll
    static void stopTheStandIn() {
        if (stub != null) {
            // Only asks the process to end; there is no wait for it.
            stub.destroy();
        }
    }

    /** Calls the manager while a long poll waits, and returns what the poll got. */
    static String whilePolling(String pollPath, Map<String, String> pollForm, Runnable call) throws Exception {
        // The supplier cannot throw checked exceptions, so failures are wrapped and later surface
        // from poll.get as an ExecutionException.
        CompletableFuture<String> poll = CompletableFuture.supplyAsync(() -> {
            try {
                return postForm(pollPath, token, pollForm).body();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The pause puts the poll's request ahead of the triggering call, so the status that call
        // produces can be handed to a poll already waiting.
        Thread.sleep(1000);
        call.run();
        // Gives up with a TimeoutException after 40 seconds if the poll never answers. Exceptions
        // from call.run propagate directly.
        return poll.get(40, TimeUnit.SECONDS);
    }

    static String testCredentials(String pwd) throws Exception {
        // One-slot array lets the lambda hand the test call's body back out.
        String[] enc = new String[1];
        String status = whilePolling("/api/cloudcredentials/status", Map.of("deviceId", deviceId), () -> {
            try {
                enc[0] = postForm("/api/cloudcredentials/testsimplecredentials/" + ALFRESCO + "/" + deviceId, token,
                        Map.of("host", host, "user", "alfadmin", "pwd", pwd)).body();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Two lines: the polled status first, then the test call's own body. Callers split on the
        // newline, which works only while neither body contains one.
        return status + "\n" + enc[0];
    }

    @Test
    @Order(1)
    void credentialsAreTestedAndSetAndTheAgentBecomesAnAlfrescoDevice() throws Exception {
        // With the wrong password only the polled status matters.
        String wrong = testCredentials("not-the-password").split("\n")[0];
        JsonObject w = JsonParser.parseString(wrong).getAsJsonObject();
        assertFalse(w.get("connected").getAsBoolean(), wrong);
        assertEquals("Wrong user or password", w.get("reason").getAsString(), wrong);

        // good[1] is the test call's body, passed on below as encjson to set the credentials.
        String[] good = testCredentials("alf-pass").split("\n");
        assertTrue(JsonParser.parseString(good[0]).getAsJsonObject().get("connected").getAsBoolean(), good[0]);
        assertEquals(host, JsonParser.parseString(good[0]).getAsJsonObject().get("connectedHostName").getAsString());

        // Setting credentials is also answered on the status poll.
        String set = whilePolling("/api/cloudcredentials/status", Map.of("deviceId", deviceId), () -> {
            try {
                assertEquals("true", postForm("/api/cloudcredentials/setcredentialsfromjson/" + deviceId, token,
                        Map.of("encjson", good[1], "type", String.valueOf(ALFRESCO))).body());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(JsonParser.parseString(set).getAsJsonObject().get("connected").getAsBoolean(), set);
        // The set credentials turn the agent's device into an Alfresco device.
        assertEquals(ALFRESCO, device(deviceId).get("deviceType").getAsInt());
    }

    @Test
    @Order(2)
    void aspectsAreListedAsATreeAndPathsAreChecked() throws Exception {
        // the manager asks a newly set Alfresco agent for its aspects and keeps them per host
        String cached = await("aspects of " + host, 60,
                () -> postForm("/api/cloudcache/aspects", token, Map.of("host", host)).body(),
                s -> s.contains("ex:secret"));
        // Two roots, cm:auditable and cm:titled, with ex:secret nested as a child of cm:titled.
        // The index-1 check depends on the order in which the manager returns roots. The await
        // above waits for ex:secret because the cache fills only after the agent reports.
        JsonArray roots = JsonParser.parseString(cached).getAsJsonArray();
        assertEquals(2, roots.size(), cached);
        JsonObject titled = roots.get(1).getAsJsonObject();
        assertEquals("cm:titled", titled.get("id").getAsString(), cached);
        assertEquals("ex:secret", titled.getAsJsonArray("children").get(0).getAsJsonObject().get("id").getAsString());

        // asked again through /api/alfresco, which the manager lets one Alfresco agent use without a licence
        String asked = whilePolling("/api/alfresco/aspectstatus", Map.of(), () -> {
            try {
                assertEquals("true", get("/api/alfresco/getaspects", token).body());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(asked.contains("\"id\":\"cm:auditable\""), asked);

        // Each pair is a path and the expected connected value: an existing site library gives
        // "true", a missing path gives "false".
        for (String[] c : new String[][] {{"/Sites/finance/documentLibrary", "true"}, {"/Sites/nowhere", "false"}}) {
            // The path itself is sent as the status poll's deviceId field.
            String st = whilePolling("/api/alfresco/status", Map.of("deviceId", c[0]), () -> {
                try {
                    assertEquals("true", postForm("/api/alfresco/checkPath", token, Map.of("path", c[0])).body());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // connected is compared as a string, matching the pair's second element.
            assertEquals(c[1], JsonParser.parseString(st).getAsJsonObject().get("connected").getAsString(), st);
        }
    }

    @Test
    @Order(3)
    void searchOverASitesLibraryAndUserHomesListsTheMatchingDocuments() throws Exception {
        // Uses both saved patterns, a tag action with value "sensitive" that is not applied
        // automatically (used in tests 6 and 7), and an Alfresco filter over sites and user homes.
        String body = "{\"name\":\"alfSearch\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "," + keyword + "],\"allFileExtensions\":true,\"extensions\":[],"
                + "\"actions\":[{\"type\":0,\"value\":\"sensitive\",\"displayString\":\"Tag sensitive\"}],"
                + "\"applyActionsAutomatically\":false,\"applyActionsDeferred\":false},"
                + "\"alfrescoFilter\":{\"searchSites\":true,\"searchUserHomes\":true}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, "alfSearchRun", "MEDIUM");
        // Waits until the instance's numDone count reaches 1, with the single device finished.
        awaitState(templateId, instanceId, "numDone");
        searchInstance = instanceId;

        // payroll.txt matches the regex and notes.txt the keyword. Both must be listed before the
        // other checks run, since results may arrive after numDone.
        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("payroll.txt") && s.contains("notes.txt"));
        assertFalse(res.contains("menu.txt"), res);
        // Result paths carry the /Company Home prefix, unlike the seeded paths.
        assertTrue(res.contains("/Company Home/Sites/finance/documentLibrary/payroll.txt"), res);
        assertTrue(res.contains("/Company Home/User Homes/alice/notes.txt"), res);
        assertTrue(res.contains(host + "/share/page/document-details?nodeRef=workspace://SpacesStore/"), res);
        assertTrue(res.contains("\"owner\":\"bob\""), res);
    }

    /** A search's match marked resolved that is still in the document is alerted again by a confirm. */
    @Test
    @Order(4)
    void confirmFetchesTheDocumentAgainAndAlertsAMatchStillThere() throws Exception {
        // Takes payroll.txt's entry among results of status 0, sets its status to 2 and confirms
        // it; the match is still in the document, so the leaf is expected back at status 1.
        JsonObject leaf = QuarantineJobsTest.leaf(QuarantineJobsTest.withStatus(searchInstance, 0), "payroll.txt");
        leaf.getAsJsonObject("result").addProperty("status", 2);
        QuarantineJobsTest.confirm(searchInstance, leaf);
        QuarantineJobsTest.awaitLeaf(searchInstance, 1, "payroll.txt");
    }

    /** Calls the stand-in as a user of the repository would. */
    static HttpResponse<String> alfresco(String method, String path, String body) throws Exception {
        // A new client per call, with Basic authentication built from the seeded user and
        // password. A null body sends no body.
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(host + "/alfresco/api/-default-/public/alfresco/versions/1" + path))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                        "alfadmin:alf-pass".getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
                        : java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String nodeId(String path) throws Exception {
        // Only spaces are percent-encoded; other path characters are sent as they are.
        HttpResponse<String> r = alfresco("GET", "/nodes/-root-?relativePath=" + path.replace(" ", "%20"), null);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("entry").get("id").getAsString();
    }

    @Test
    @Order(5)
    void realTimeProtectionFindsADocumentChangedInAWatchedArea() throws Exception {
        // A real-time job on this device using only the regex pattern and watching sites only, so
        // user homes fall outside its area.
        String body = "{\"name\":\"alfRT\",\"runOnAllDevices\":false,\"alertAutomatically\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"alfrescoFilter\":{\"searchSites\":true}}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String id = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // Edits made before the job runs on the device would not be watched.
        RTProtectionJobsTest.awaitDeviceState(id, com.zenrelix.ascema.endpointcommon.domain.JobState.RUNNING);

        String menu = nodeId("/Sites/finance/documentLibrary/menu.txt");
        String notes = nodeId("/User Homes/alice/notes.txt");
        Thread.sleep(1000);
        // notes.txt gets a regex match outside the watched area. This also removes its flamingo
        // keyword, which test 7 relies on.
        assertEquals(200, alfresco("PUT", "/nodes/" + notes + "/content", "outside the watched area ZQ22222").statusCode());
        // menu.txt sits inside the watched area and now matches the regex.
        assertEquals(200, alfresco("PUT", "/nodes/" + menu + "/content", "the code of the day is ZQ33333").statusCode());
        String res = await("menu.txt reported on " + id, 60, () -> RTProtectionJobsTest.rtResults(id),
                s -> s.contains("menu.txt"));
        assertFalse(res.contains("notes.txt"), res);
        // The reported text shows the match masked: ZQ33333 appears as ZXXXXXX.
        assertTrue(res.contains("the code of the day is ZXXXXXX"), res);
        get("/api/rtprotect/removedevice/" + id + "/" + deviceId, token);
        // Removing the device from the job should cancel it there, leaving no watcher running for
        // the later tests.
        RTProtectionJobsTest.awaitDeviceState(id, com.zenrelix.ascema.endpointcommon.domain.JobState.CANCELLED);
    }

    static String tags(String nodeId) throws Exception {
        return alfresco("GET", "/nodes/" + nodeId + "/tags", null).body();
    }

    /** A tag action on a search's result is performed at the repository, and undone. */
    @Test
    @Order(6)
    void aTagActionIsPerformedOnTheDocumentAndUndone() throws Exception {
        String payroll = nodeId("/Sites/finance/documentLibrary/payroll.txt");
        // Performs the tag and then undoes it. The predicate compares with perform, so the first
        // pass waits for the tag to appear and the second for it to go.
        for (boolean perform : new boolean[] {true, false}) {
            // filepaths use the /Company Home form in which the search stored the result.
            String simple = "{\"instanceId\":\"" + searchInstance + "\",\"deviceId\":\"" + deviceId
                    + "\",\"filepaths\":[\"/Company Home/Sites/finance/documentLibrary/payroll.txt\"],\"isPerform\":"
                    + perform + "}";
            HttpResponse<String> r = postJson("/api/actions/performsimple", token, simple);
            assertEquals(200, r.statusCode(), r.body());
            await("the tag " + (perform ? "added" : "removed"), 60, () -> tags(payroll),
                    s -> s.contains("\"tag\":\"sensitive\"") == perform);
        }
    }

    /**
     * Due deferred tag actions (stored as the manager stores them, then the scheduler's run):
     * performed on a document that still holds its match, not on one whose match has gone (notes.txt
     * lost its keyword in the real-time test).
     */
    @Test
    @Order(7)
    void aDueDeferredTagIsPerformedOnlyWhereTheMatchIsStillThere() throws Exception {
        // notes.txt is listed first, but the order has no effect: both actions are stored before
        // the scheduler runs once.
        for (String file : new String[] {"/Company Home/User Homes/alice/notes.txt",
            "/Company Home/Sites/finance/documentLibrary/payroll.txt"}) {
            // Uses the first stored result of the test 3 search for each file.
            SearchResultStored sr = bean(StoredResultStore.class)
                    .getResultsForTaskInstanceAndDeviceAndFile(searchInstance, deviceId, file).get(0);
            DeferredHostAndPathActionsCommand com = new DeferredHostAndPathActionsCommand();
            com.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
            com.setIsPerform(true);
            com.setUnit(DeferredTimeUnit.MINUTES);
            com.setTimeValue(1);
            // Due time is a minute in the past, so the scheduler's next run treats both actions as
            // due.
            bean(DeferredActionStore.class).save(new DeferredAction(sr, Instant.now().minusSeconds(60),
                    ActionVerb.PERFORM_DEFERED, "AlfrescoJobsTest", com.encodeToString(), "AlfrescoJobsTest deferred"));
        }
        // Calls the scheduler's process method by reflection, running one pass now instead of
        // waiting for its schedule.
        Method process = DeferredActionScheduler.class.getDeclaredMethod("process");
        process.setAccessible(true);
        process.invoke(bean(DeferredActionScheduler.class));
        String payroll = nodeId("/Sites/finance/documentLibrary/payroll.txt");
        // Test 6 removed payroll's tag, so a tag present now comes from the deferred action.
        await("the deferred tag", 60, () -> tags(payroll), s -> s.contains("\"tag\":\"sensitive\""));
        // Gives the notes.txt action time to run before checking that it added no tag.
        Thread.sleep(3000);
        assertFalse(tags(nodeId("/User Homes/alice/notes.txt")).contains("sensitive"));
    }
}
