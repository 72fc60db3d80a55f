package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.actions.InFlightAndDeferredActionsCollection;
import com.zenrelix.ascema.managerdomain.actions.InFlightName;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerdomain.web.actions.WebInFlightName;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerpersistence.TaskStore;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsManager;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.ActionsTaskCreator;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionScheduler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Actions on an endpoint agent's results (/api/actions). The code offers no action kind for
 * endpoint or file-server files: every ActionType applies only to a cloud platform's areas and none
 * to area NONE, the manager's JobRunner does not route PERFORM_ACTIONS jobs to endpoints, and
 * /actionabledevices lists cloud devices only. The search here carries every ActionType, and the
 * tests show what each job does for its endpoint results.
 */
class ActionJobsTest extends AgentTestBase {

    /**
     * Set once in searchWithEveryAction and shared by every test. The tests look up stored results
     * for both files, so the search must have found them first.
     */
    static String templateId;
    static String templateName;
    static String instanceId;
    static Path actFile;
    static Path laterFile;

    @BeforeAll
    static void searchWithEveryAction() throws Exception {
        Path dir = Files.createTempDirectory("agactions");
        actFile = dir.resolve("act-on-me.txt");
        laterFile = dir.resolve("act-later.txt");
        write(actFile, "order ZQ10001 for the action tests");
        write(laterFile, "order ZQ10002 for the deferred action tests");
        // The first 8 characters of the random device id make the template name distinct on each
        // run of this class.
        templateName = "agActions" + deviceId.substring(0, 8);
        JsonArray actions = new JsonArray();
        // One action of every ActionType, all with the same value, so every kind of action is on
        // offer for the endpoint results.
        for (ActionType t : ActionType.values()) {
            JsonObject a = new JsonObject();
            a.addProperty("type", t.toValue());
            a.addProperty("value", "v");
            a.addProperty("displayString", t.name());
            actions.add(a);
        }
        // Both apply flags are false, so the search itself triggers no action before a test asks
        // for one. The path goes in as a JsonPrimitive so it is JSON-escaped.
        String body = "{\"name\":\"" + templateName + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[],"
                + "\"actions\":" + actions + ",\"applyActionsAutomatically\":false,\"applyActionsDeferred\":false},"
                + "\"searchFilter\":{\"includePaths\":[" + new com.google.gson.JsonPrimitive(dir.toString())
                + "],\"excludePaths\":[]}}";
        templateId = JsonParser.parseString(postJson("/api/unified/template/add", token, body).body())
                .getAsJsonObject().get("id").getAsString();
        instanceId = run(templateId, templateName + "Run", "MEDIUM");
        // Waits up to 120 s for both files. stored() would fail on a missing result.
        await("results of " + instanceId, 120, () -> results(instanceId),
                s -> s.contains("act-on-me.txt") && s.contains("act-later.txt"));
    }

    /**
     * The first stored result for this run, device and file. get(0) throws when nothing was stored
     * for the file.
     */
    static SearchResultStored stored(Path file) throws Exception {
        return bean(StoredResultStore.class).getResultsForTaskInstanceAndDeviceAndFile(instanceId, deviceId,
                file.toString()).get(0);
    }

    /**
     * Takes every result of the template on this device: selectAll with an empty filter and no
     * datapoints. With deferred, it adds a delay of 1 MINUTES.
     */
    static String bulk(boolean deferred) {
        return "{\"taskId\":\"" + templateId + "\",\"deviceId\":\"" + deviceId + "\",\"filter\":\"\",\"selectAll\":true,"
                + "\"datapoints\":[],\"isPerform\":true" + (deferred ? ",\"unit\":\"MINUTES\",\"timeValue\":1}" : "}");
    }

    /**
     * The group name is sent Gson-encoded in the form field "inflight". The reply is the group's
     * in-flight entries.
     */
    static JsonArray inFlightGroup(WebInFlightName name) throws Exception {
        return JsonParser.parseString(postForm("/api/actions/getinflightgroup", token,
                Map.of("inflight", new Gson().toJson(name))).body()).getAsJsonArray();
    }

    // ---- the jobs ----

    @Test
    void endpointResultsAreNotOfferedForActions() throws Exception {
        assertFalse(get("/api/actions/actionabledevices", token).body().contains(deviceId));
        String filter = "{\"taskTemplateId\":\"" + templateId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"showActioned\":false,\"showIgnored\":true,\"page\":0,\"size\":50}";
        // showIgnored is true and showActioned false, yet the page must hold no rows for the
        // endpoint result.
        JsonObject page = JsonParser.parseString(postForm("/api/actions/results", token, Map.of("filter", filter))
                .body()).getAsJsonObject();
        assertTrue(page.get("success").getAsBoolean(), page.toString());
        assertEquals(0, page.getAsJsonArray("data").size(), page.toString());
        // the result's own details are there all the same
        SearchResultStored sr = stored(actFile);
        // dpdetails takes the run's instance id as taskId, together with the stored result's
        // actionable id.
        String details = postForm("/api/actions/dpdetails", token, Map.of("deviceId", deviceId, "taskId", instanceId,
                "actId", String.valueOf(sr.getActionableId()))).body();
        assertTrue(details.contains("act-on-me.txt"), details);
    }

    @Test
    void immediateActionsSendNothingToAnEndpoint() throws Exception {
        String simple = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId + "\",\"filepaths\":["
                + new com.google.gson.JsonPrimitive(actFile.toString()) + "],\"isPerform\":true}";
        // The single-file route answers 404 for an endpoint file.
        assertEquals(404, postJson("/api/actions/performsimple", token, simple).statusCode());

        // The bulk route still answers 200 and names a group. The group stays empty and the result
        // stays unactioned.
        var r = postJson("/api/actions/performbulk", token, bulk(false));
        assertEquals(200, r.statusCode(), r.body());
        WebInFlightName name = new Gson().fromJson(r.body(), WebInFlightName.class);
        assertTrue(name.getName().startsWith("Bulk Action for task " + templateName), r.body());
        assertEquals(0, inFlightGroup(name).size());
        assertFalse(stored(actFile).isHasPerformedAction());
    }

    /**
     * The manager does not send an actions job to an endpoint; sent all the same, the agent's
     * PerformActionDelegateRunner finds no action for the file and fails the job, and the outcome
     * shows on the in-flight entry and leaves the result unactioned.
     */
    @Test
    void anActionsJobSentToTheAgentFailsWithItsReason() throws Exception {
        // Builds the actions job straight from the stored result and the search's own actions, so
        // the job reaches the agent even though the REST routes never send one. get() on the
        // common filter needs the filter that the search above always has.
        SearchResultStored sr = stored(actFile);
        TaskInstance search = bean(TaskStore.class).getTaskInstanceFromId(instanceId).get();
        ActionCollection actions = search.getCommand().getCommonFilter().get().getActions();
        TaskInstance job = bean(ActionsTaskCreator.class).createActionsTask(true, "ActionJobsTest", List.of(sr), actions);
        // The in-flight entry is registered before the job is sent, so the agent's outcome has an
        // entry to land on.
        InFlightName group = new InFlightName("ActionJobsTest " + deviceId);
        bean(InFlightAndDeferredActionsCollection.class).addInFlight(group, sr);
        bean(JobRunner.class).runMultipleTasksOnDevice(bean(DeviceService.class).getDeviceFromId(deviceId, false).get(),
                bean(TaskStore.class).getPerformActionsTemplate(), List.of(job));

        // Done only when the group holds exactly one entry and that entry is finished.
        JsonObject entry = await("the action's outcome", 60, () -> inFlightGroup(new WebInFlightName(group)),
                a -> a.size() == 1 && a.get(0).getAsJsonObject().get("done").getAsBoolean()).get(0).getAsJsonObject();
        assertFalse(entry.get("success").getAsBoolean(), entry.toString());
        // The reason names the file by its full path, as created in searchWithEveryAction.
        assertEquals("No action applies to " + actFile, entry.get("failureReason").getAsString());
        assertFalse(stored(actFile).isHasPerformedAction());
    }

    @Test
    void deferredBulkActionsAreNotStoredForEndpointResults() throws Exception {
        // The route answers "true" although nothing is stored for the endpoint file.
        assertEquals("true", postJson("/api/actions/performdeferredbulk", token, bulk(true)).body());
        assertFalse(get("/api/actions/list", token).body().contains("act-on-me.txt"));
    }

    /**
     * Deferred actions stored for the endpoint result: the scheduler leaves one not yet due alone;
     * a due one is acted on, which for an endpoint file removes it only once its matches are
     * resolved (no action applies, so nothing is sent). Listing and deleting by id and name.
     */
    @Test
    void schedulerTakesOnlyDueDeferredActions() throws Exception {
        // Uses laterFile because this test resolves the result below, which leaves actFile's
        // result open for the other tests.
        SearchResultStored sr = stored(laterFile);
        String group = "ActionJobsTest deferred " + deviceId;
        DeferredActionStore store = bean(DeferredActionStore.class);
        DeferredHostAndPathActionsCommand com = new DeferredHostAndPathActionsCommand();
        com.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
        com.setIsPerform(true);
        com.setUnit(DeferredTimeUnit.MINUTES);
        com.setTimeValue(1);
        // One action fell due a minute ago; the other is an hour away. Both share the same encoded
        // command and group.
        DeferredAction due = store.save(new DeferredAction(sr, Instant.now().minusSeconds(60),
                ActionVerb.PERFORM_DEFERED, "ActionJobsTest", com.encodeToString(), group));
        DeferredAction later = store.save(new DeferredAction(sr, Instant.now().plusSeconds(3600),
                ActionVerb.PERFORM_DEFERED, "ActionJobsTest", com.encodeToString(), group));
        // Exact count 2 in the summary. The group name carries the device id so no other run adds
        // to it.
        assertTrue(get("/api/actions/listsummary", token).body().contains("{\"groupname\":\"" + group + "\",\"count\":2}"));

        // The scheduler's process method is called through reflection, so the test does not wait
        // for the scheduler's own timing.
        Method process = DeferredActionScheduler.class.getDeclaredMethod("process");
        process.setAccessible(true);
        process.invoke(bean(DeferredActionScheduler.class));
        // The result is still open, so even the due action stays: both remain.
        assertEquals(2, listFromName(group).size());

        // Once the result is resolved, the next pass removes the due action and keeps the later
        // one.
        bean(ResultsManager.class).setStatusOnSearchResultsForTest(sr, ResultStatus.RESOLVED_BY_USER,
                ResultStatusReason.FALSE_MATCH, Instant.now());
        process.invoke(bean(DeferredActionScheduler.class));
        JsonArray left = listFromName(group);
        assertEquals(1, left.size(), left.toString());
        assertEquals(later.getId().longValue(), left.get(0).getAsJsonObject().get("id").getAsLong());
        assertTrue(store.getById(due.getId()).isEmpty());

        // Deleting by id answers "true" the first time and "false" once the id is gone.
        assertEquals("true", postForm("/api/actions/delete", token, Map.of("id", later.getId().toString())).body());
        assertEquals("false", postForm("/api/actions/delete", token, Map.of("id", later.getId().toString())).body());
        // A fresh action is saved so that deletebyname has exactly one to remove and answers "1".
        store.save(new DeferredAction(sr, Instant.now().plusSeconds(3600), ActionVerb.PERFORM_DEFERED,
                "ActionJobsTest", com.encodeToString(), group));
        assertEquals("1", postForm("/api/actions/deletebyname", token, Map.of("name", group)).body());
        assertEquals(0, listFromName(group).size());
    }

    static JsonArray listFromName(String group) throws Exception {
        return JsonParser.parseString(postForm("/api/actions/listfromname", token, Map.of("name", group)).body())
                .getAsJsonArray();
    }
}
