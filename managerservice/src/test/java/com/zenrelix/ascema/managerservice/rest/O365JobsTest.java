/*
 * Runs an agent as a cloud-tenant device against a local O365StandIn seeded from SEED, driving
 * everything through the manager's REST paths and a few of its beans. The tests must run in their
 * @Order sequence and share one instance: test 1 turns the device into a tenant device with
 * credentials, the later searches, actions, alerts, real-time jobs, confirmations and deferred
 * actions depend on it, and test 7 rewrites a file that earlier tests search. The tests check
 * effects by reading the tenant server's state directly: permissions, categories, sent mail.
 * runSearch is the shared path from template to finished job instance.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.MatchStored;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.JobRunner;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionScheduler;
import com.zenrelix.ascema.stubs.o365.O365StandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent as a Microsoft 365 device, against the Microsoft 365 stand-in (started here, its
 * address given to the agent through its O365_LOGIN_URL and O365_GRAPH_URL settings), through the
 * manager's paths: credentials tested and set, the tenant's users, groups and labels cached.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class O365JobsTest extends AgentTestBase {

    /**
     * The same tenant, client id and secret are placed in SEED and sent as host, user and pwd when
     * credentials are tested, so only SECRET is accepted.
     */
    static final String TENANT = "contoso-tenant-id";
    static final String APP = "app-1234";
    static final String SECRET = "s3cret-value";
    /**
     * The seed gives each search area one item whose text is meant to be found. It also gives one
     * user's drive a file meant not to be found and includes sharing entries that the
     * owner-restriction action can remove.
     */
    static final String SEED = """
            {"tenant": "%s", "clientId": "%s", "secret": "%s",
             "users": [
               {"id": "u-alice", "displayName": "Alice Smith", "mail": "alice@contoso.example.com",
                "files": [{"name": "orders.txt", "content": "the order number is ZQ12345 for this month",
                           "sharedWith": ["bob@contoso.example.com"]},
                          {"name": "plain.txt", "content": "nothing to see here"}],
                "events": [{"subject": "Review", "body": "bring order ZQ13579 to the review"}]},
               {"id": "u-bob", "displayName": "Bob Jones", "mail": "bob@contoso.example.com",
                "files": [{"name": "ledger.txt", "content": "ledger entry ZQ55555", "sharedWith": ["alice@contoso.example.com"]}],
                "masterCategories": [{"id": "cat-1", "displayName": "Personal", "color": "preset7"}],
                "messages": [{"subject": "Invoice", "body": "see the attachment", "from": "carol@supplier.example",
                              "attachments": [{"name": "invoice.txt", "content": "a pink flamingo stood there"}]}],
                "notes": [{"title": "Ideas", "content": "paint the flamingo pink"}]}],
             "groups": [
               {"id": "g-finance", "displayName": "Finance", "mail": "finance@contoso.example.com",
                "members": ["u-alice", "u-bob"],
                "channels": [{"displayName": "General",
                              "messages": [{"body": "the budget code is ZQ77777", "from": "u-bob"}]}]},
               {"id": "g-all", "displayName": "All Staff", "members": ["u-alice", "u-bob"]}],
             "sites": [{"id": "s-fin", "displayName": "Finance Site", "owner": "u-alice",
                        "files": [{"name": "budget.txt", "content": "budget line ZQ11223"}]}],
             "chats": [{"id": "c-lunch", "topic": "Lunch", "members": ["u-alice", "u-bob"],
                        "messages": [{"body": "my badge is ZQ99887", "from": "u-alice"}]}],
             "labels": [
               {"id": "lbl-conf", "name": "Confidential", "description": "Business data", "color": "#ff0000",
                "tooltip": "Keep inside", "isActive": true, "isAppliable": true, "hasProtection": true},
               {"id": "lbl-pub", "name": "Public", "description": "Anyone", "color": "#00ff00",
                "tooltip": "Share freely", "isActive": true, "isAppliable": true, "hasProtection": false}]}
            """.formatted(TENANT, APP, SECRET);

    static final O365StandIn standIn;
    /**
     * Set by each testCredentials call and read by test 1 to store the last credentials, which are
     * then the accepted ones.
     */
    static String credentialsJson;

    /*
     * The stand-in is up, and its address among the agent's settings, before AgentTestBase starts
     * the agent: the class is initialised when JUnit makes its one instance (PER_CLASS), before
     * the @BeforeAll methods run.
     */
    static {
        try {
            // A checked IOException can't leave a static initialiser, so it is rethrown unchecked,
            // which fails class initialisation.
            standIn = new O365StandIn(JsonParser.parseString(SEED).getAsJsonObject(), 0);
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        standIn.start();
        // Both the login and the graph address point at the same local server, so the agent's
        // token requests and data requests both reach the seeded tenant.
        moreAgentProperties = "O365_LOGIN_URL=" + standIn.getBaseUrl() + "\nO365_GRAPH_URL=" + standIn.getBaseUrl() + "\n";
    }

    @AfterAll
    static void stopTheStandIn() {
        // The extra agent properties are cleared before stopping, so agents started by later test
        // classes don't get this class's tenant addresses.
        moreAgentProperties = "";
        standIn.stop();
    }

    /** Has the agent test the credentials, and returns the status it reports to the manager. */
    static JsonObject testCredentials(String secret) throws Exception {
        // The status request is sent first and left waiting on another thread, because the agent's
        // report answers it while the test request below runs.
        CompletableFuture<HttpResponse<String>> status = CompletableFuture.supplyAsync(() -> {
            try {
                return postForm("/api/cloudcredentials/status", token, Map.of("deviceId", deviceId));
            } catch (Exception ex) {
                // A checked exception can't leave the supplier, so it is wrapped; status.get then
                // throws it wrapped in an ExecutionException.
                throw new IllegalStateException(ex);
            }
        });
        // The half-second pause gives the status request time to reach the manager before the test
        // is sent.
        Thread.sleep(500);
        HttpResponse<String> r = postForm("/api/cloudcredentials/testsimplecredentials/3/" + deviceId, token,
                Map.of("host", TENANT, "user", APP, "pwd", secret));
        assertEquals(200, r.statusCode(), r.body());
        // The response body is kept because setcredentialsfromjson later takes it unchanged as
        // encjson.
        credentialsJson = r.body();
        // The status answer is awaited for at most 40 seconds after the test request returns.
        return JsonParser.parseString(status.get(40, TimeUnit.SECONDS).body()).getAsJsonObject();
    }

    @Test
    @Order(1)
    void credentialsTestedAndSetThenUsersGroupsAndLabelsListed() throws Exception {
        // The wrong secret is tried first, so the later successful test is the one whose body is
        // left in credentialsJson.
        JsonObject wrong = testCredentials("not-the-secret");
        assertFalse(wrong.get("connected").getAsBoolean(), wrong.toString());
        assertTrue(wrong.get("reason").getAsString().contains("Invalid client secret"), wrong.toString());

        JsonObject good = testCredentials(SECRET);
        assertTrue(good.get("connected").getAsBoolean(), good.toString());
        assertEquals(TENANT, good.get("connectedHostName").getAsString());

        // The credential type 3 sent here matches the deviceType the device is then awaited to
        // report.
        assertEquals("true", postForm("/api/cloudcredentials/setcredentialsfromjson/" + deviceId, token,
                Map.of("encjson", credentialsJson, "type", "3")).body());
        await("the device to become a Microsoft 365 device", 30, () -> device(deviceId),
                d -> d.get("deviceType").getAsInt() == 3);

        // the manager asks the new cloud device for the tenant's users, groups and labels
        String ugs = await("users and groups of " + TENANT, 60,
                () -> postForm("/api/cloudcache/usergroups", token, Map.of("host", TENANT)).body(),
                s -> s.contains("bob@contoso.example.com") && s.contains("All Staff"));
        assertTrue(ugs.contains("\"Alice Smith\""), ugs);
        assertTrue(ugs.contains("\"Finance\""), ugs);
        // The prefix search for Bo must return the second user and not the first, showing the
        // filter works on names rather than returning everyone.
        String users = postForm("/api/cloudcache/searchusers", token, Map.of("host", TENANT, "prefix", "Bo")).body();
        assertTrue(users.contains("bob@contoso.example.com") && !users.contains("alice"), users);
        String labels = await("sensitivity labels of " + TENANT, 30,
                () -> postForm("/api/cloudcache/miplabels", token, Map.of("host", TENANT)).body(),
                s -> s.contains("Confidential"));
        assertTrue(labels.contains("lbl-pub"), labels);
        // the manager's licence filter lets /api/o365 through: with no licence it takes one Microsoft 365 agent
        assertEquals("true", get("/api/o365/getusers", token).body());
        String waited = get("/api/o365/userswait", token).body();
        assertTrue(waited.contains("bob@contoso.example.com") && waited.contains("alice@contoso.example.com")
                && waited.contains("All Staff") && waited.contains("Finance"), waited);
    }

    @Test
    @Order(2)
    void searchFindsItemsOfEachAreaWithLinkAndOwner() throws Exception {
        // Every area flag is on, and both shared patterns are passed, so each seeded area should
        // give at least one result.
        String instanceId = runSearch("o365Search", "\"searchDrives\":true,\"searchMail\":true,\"searchTeams\":true,"
                + "\"searchSites\":true,\"searchCalendar\":true,\"searchChat\":true,\"searchNotes\":true",
                new JsonArray(), regex, keyword)[1];
        // The wait ends only when one result from each of the seven areas is present, and each
        // check uses the path form built for that area.
        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("orders.txt") && s.contains("invoice.txt") && s.contains("Teams/Finance/General")
                        && s.contains("SharePoint/Finance Site/budget.txt") && s.contains("alice@contoso.example.com/Calendar/Review")
                        && s.contains("bob@contoso.example.com/OneNote/Ideas") && s.contains("Chats/Lunch/"));
        // plain.txt is seeded to match neither pattern, so its absence shows that results are
        // filtered by content and not just listed.
        assertFalse(res.contains("plain.txt"), res);
        assertTrue(res.contains("alice@contoso.example.com/OneDrive/orders.txt"), res);
        assertTrue(res.contains("https://" + TENANT + "-my.sharepoint.example/personal/u-alice/Documents/orders.txt"), res);
        assertTrue(res.contains("bob@contoso.example.com/Mail/Invoice/invoice.txt"), res);
        // each with its area and, as its user, the e-mail of the drive's or mailbox's owner or the message's sender
        assertTrue(res.contains("\"area\":\"M365 OneDrive\"") && res.contains("\"area\":\"M365 Outlook\"")
                && res.contains("\"area\":\"M365 Teams Chat\""), res);
        assertTrue(res.contains("https://onenote.example/pages/"), res);
        assertTrue(res.contains("\"user\":\"alice@contoso.example.com\"") && res.contains("\"user\":\"bob@contoso.example.com\""), res);
    }

    /** Adds an O365 search of the given areas with the given actions and runs it on the agent. */
    static String[] runSearch(String name, String areas, JsonArray actions, JsonObject... patterns)
            throws Exception {
        // The patterns are collected into a JsonArray because its toString gives the JSON array
        // text that is spliced into the body.
        JsonArray ps = new JsonArray();
        for (JsonObject p : patterns) {
            ps.add(p);
        }
        // The template searches all users and groups with all file extensions, and leaves actions
        // manual and undeferred, so tests trigger actions themselves through performsimple.
        String body = "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":" + ps + ",\"allFileExtensions\":true,\"extensions\":[],"
                + "\"actions\":" + actions + ",\"applyActionsAutomatically\":false,\"applyActionsDeferred\":false},"
                + "\"o365Filter\":{" + areas + ",\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // The run targets only this test's device and overrides quiet time, so it starts at once.
        r = postJson("/api/unified/run", token, "{\"templateId\":\"" + templateId + "\",\"name\":\"" + name
                + "Run\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,\"deviceIds\":[\"" + deviceId
                + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        // The run response may carry the instance id as taskInstanceId or as id, and whichever is
        // present is used.
        String instanceId = (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();
        // Waiting on numDone means the returned ids belong to a finished instance, so callers can
        // go straight to polling results.
        awaitState(templateId, instanceId, "numDone");
        return new String[] {templateId, instanceId};
    }

    /** The search's one action: a OneDrive file's sharing restricted to its owner. */
    static JsonArray restrictToOwner() {
        JsonObject a = new JsonObject();
        a.addProperty("type", ActionType.O365_DRIVE_OWNER.toValue());
        // Restricting to the owner needs no parameter, so the value is empty and the type alone
        // selects the action.
        a.addProperty("value", "");
        a.addProperty("displayString", "Restrict to owner");
        JsonArray actions = new JsonArray();
        actions.add(a);
        return actions;
    }

    @Test
    @Order(3)
    void actionRestrictsAFileToItsOwnerAtTheTenantAndUndoSharesItAgain() throws Exception {
        String instanceId = runSearch("o365Act", "\"searchDrives\":true", restrictToOwner(), regex)[1];
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains("orders.txt"));
        // The second user's sharing on the file is checked before acting, so its later absence is
        // caused by the action.
        assertTrue(standIn.getPermissions("u-alice", "orders.txt").toString().contains("bob@contoso.example.com"));

        // The request body is built without its last value so the same text serves both perform
        // (true) and undo (false).
        String simple = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filepaths\":[\"alice@contoso.example.com/OneDrive/orders.txt\"],\"isPerform\":";
        HttpResponse<String> r = postJson("/api/actions/performsimple", token, simple + "true}");
        assertEquals(200, r.statusCode(), r.body());
        String perms = await("bob's sharing removed", 60, () -> standIn.getPermissions("u-alice", "orders.txt").toString(),
                s -> !s.contains("bob@contoso.example.com"));
        assertTrue(perms.contains("alice@contoso.example.com"), perms);

        r = postJson("/api/actions/performsimple", token, simple + "false}");
        assertEquals(200, r.statusCode(), r.body());
        // Undo must give the removed user back the same write access, not just any permission.
        await("bob's sharing given back", 60, () -> standIn.getPermissions("u-alice", "orders.txt").toString(),
                s -> s.contains("bob@contoso.example.com") && s.contains("write"));
    }

    @Test
    @Order(4)
    void categoryActionPutsTheCategoryOnTheMessageAndTheUsersListAndUndoTakesItOff() throws Exception {
        // The category body returned for Sensitive is used unchanged as the action's value, so the
        // agent gets it in the form the manager produces.
        HttpResponse<String> category = get("/api/actions/o365categoryser/Sensitive/0", token);
        assertEquals(200, category.statusCode(), category.body());
        JsonObject a = new JsonObject();
        a.addProperty("type", ActionType.O365_OUTLOOK_CATEGORY.toValue());
        a.addProperty("value", category.body());
        a.addProperty("displayString", "Category Sensitive");
        JsonArray actions = new JsonArray();
        actions.add(a);
        String instanceId = runSearch("o365Category", "\"searchMail\":true", actions, keyword)[1];
        String path = "bob@contoso.example.com/Mail/Invoice/invoice.txt";
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains(path));

        String simple = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filepaths\":[\"" + path + "\"],\"isPerform\":";
        assertEquals(200, postJson("/api/actions/performsimple", token, simple + "true}").statusCode());
        // The wait returns the whole user record, so the message's categories and the user's
        // master category list are both checked from one read.
        JsonObject bob = await("the category on the message", 60, () -> standIn.getUser("u-bob"),
                u -> invoice(u).has("categories"));
        assertEquals("[\"Sensitive\"]", invoice(bob).get("categories").toString());
        String master = bob.getAsJsonArray("masterCategories").toString();
        // The user's existing Personal category must survive while Sensitive is added with colour
        // preset0.
        assertTrue(master.contains("Personal") && master.contains("\"Sensitive\"") && master.contains("\"preset0\""), master);

        assertEquals(200, postJson("/api/actions/performsimple", token, simple + "false}").statusCode());
        // Undo is done when the message's category list is empty; the categories field is expected
        // to still be there after undo.
        await("the category taken off", 60, () -> invoice(standIn.getUser("u-bob")),
                m -> m.getAsJsonArray("categories").isEmpty());
    }

    static JsonObject invoice(JsonObject user) {
        // Takes the user's first message; the seed gives the second user one message, the invoice,
        // before the real-time test adds more to the first user only.
        return user.getAsJsonArray("messages").get(0).getAsJsonObject();
    }

    @Test
    @Order(5)
    void alertOnAResultIsMailedThroughTheTenantToItsUser() throws Exception {
        assertEquals("true", postForm("/api/admin/settings/o365alertfrom", token,
                Map.of("from", "alice@contoso.example.com")).body());
        // The original alert settings are kept as text so the finally block can put them back
        // whatever happens.
        String before = get("/api/admin/settings/alertconfig", token).body();
        JsonObject on = JsonParser.parseString(before).getAsJsonObject();
        on.addProperty("alertByO365Email", true);
        assertEquals("true", postForm("/api/admin/settings/alertconfig", token, Map.of("settings", on.toString())).body());
        try {
            String instanceId = runSearch("o365Alert", "\"searchMail\":true", new JsonArray(), keyword)[1];
            String path = "bob@contoso.example.com/Mail/Invoice/invoice.txt";
            await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains(path));
            // The stored result's database id is read straight from the store, because alertbyid
            // takes result ids.
            SearchResultStored sr = bean(StoredResultStore.class).getResultsForTaskInstanceAndDeviceAndFile(instanceId,
                    deviceId, path).get(0);
            assertEquals("true", postForm("/api/results/alertbyid", token, Map.of("ids", String.valueOf(sr.getId()),
                    "msg", "{\"title\":\"Sensitive data\",\"body\":\"Please look at your mail\"}", "matchid", "false")).body());
            // Only the first message the tenant server records as sent is checked.
            JsonObject sent = await("the alert mail", 60, () -> standIn.getSentMail(), l -> !l.isEmpty()).get(0);
            // The sender must be the address set through o365alertfrom, and the recipient the
            // mailbox owner in the result's path.
            assertEquals("alice@contoso.example.com", sent.get("from").getAsString());
            JsonObject message = sent.getAsJsonObject("message");
            assertEquals("Sensitive data", message.get("subject").getAsString());
            assertTrue(message.getAsJsonArray("toRecipients").toString().contains("bob@contoso.example.com"), sent.toString());
        } finally {
            postForm("/api/admin/settings/alertconfig", token, Map.of("settings", before));
        }
    }

    @Test
    @Order(6)
    void realTimeProtectionReportsAFileChangedInADriveAndAMessageArrived() throws Exception {
        // The first eight characters of the device id make the job name unique to this agent.
        String body = "{\"name\":\"o365RT" + deviceId.substring(0, 8) + "\",\"runOnAllDevices\":false,\"alertAutomatically\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"o365Filter\":{\"searchDrives\":true,\"searchMail\":true,\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String instanceId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // Each poll writes a new file body that ends in a fresh nanoTime and adds a new message,
        // so every round is a change the job can report. The two-second sleep gives the agent time
        // to notice before results are read.
        String res = await("the changed file and the new message reported", 90, () -> {
            standIn.putFile("u-bob", "notes.txt", "new order ZQ24680 noted " + System.nanoTime());
            standIn.putMessage("u-alice", "Fwd", "see the card", "card.txt", "card number ZQ31313");
            Thread.sleep(2000);
            return RTProtectionJobsTest.rtResults(instanceId);
        }, s -> s.contains("bob@contoso.example.com/OneDrive/notes.txt") && s.contains("alice@contoso.example.com/Mail/Fwd/card.txt"));
        // orders.txt was not changed during the job, so its absence shows that only changes are
        // reported.
        assertFalse(res.contains("orders.txt"), res);
        // The real-time job is deleted so it stops watching the tenant for the remaining tests.
        send("DELETE", "/api/rtprotect/delete/" + instanceId, token, null, null);
    }

    @Test
    @Order(7)
    void confirmResolvesAMatchOnceTheFileNoLongerHoldsIt() throws Exception {
        String instanceId = runSearch("o365Confirm", "\"searchDrives\":true", new JsonArray(), regex)[1];
        String path = "alice@contoso.example.com/OneDrive/orders.txt";
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains(path));
        // The matches stored for the result are passed to the confirm command so the agent
        // rechecks exactly those matches.
        SearchResultStored sr = bean(StoredResultStore.class).getResultsForTaskInstanceAndDeviceAndFile(instanceId,
                deviceId, path).get(0);
        List<MatchStored> matches = bean(StoredResultStore.class).getMatchesForResult(sr.getId());

        // still there: the match stays found
        assertTrue(bean(JobRunner.class).runConfirmCommand("O365JobsTest", instanceId, new String[0], JobPriority.HIGH,
                deviceId, matches, path, "").isPresent());
        // Five seconds lets an unchanged confirmation finish, so the result still being listed
        // shows it was kept and not merely still pending.
        Thread.sleep(5000);
        assertTrue(results(instanceId).contains(path));

        // Rewriting the file without its matched text makes the second confirmation find nothing,
        // so the result is resolved and disappears. Because this overwrites the searched file,
        // this test has to come after the tests that expect orders.txt to match.
        standIn.putFile("u-alice", "orders.txt", "the order was cancelled");
        assertTrue(bean(JobRunner.class).runConfirmCommand("O365JobsTest", instanceId, new String[0], JobPriority.HIGH,
                deviceId, matches, path, "").isPresent());
        await("the match resolved", 60, () -> results(instanceId), s -> !s.contains(path));
    }

    @Test
    @Order(8)
    void deferredActionRestrictsTheFileWhenItsTimeComes() throws Exception {
        String instanceId = runSearch("o365Deferred", "\"searchDrives\":true", restrictToOwner(), regex)[1];
        String path = "bob@contoso.example.com/OneDrive/ledger.txt";
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains(path));
        SearchResultStored sr = bean(StoredResultStore.class).getResultsForTaskInstanceAndDeviceAndFile(instanceId,
                deviceId, path).get(0);
        DeferredHostAndPathActionsCommand com = new DeferredHostAndPathActionsCommand();
        com.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
        com.setIsPerform(true);
        // A one-minute delay is encoded in the command, but the stored due time is set 60 seconds
        // in the past so the action is already due.
        com.setUnit(DeferredTimeUnit.MINUTES);
        com.setTimeValue(1);
        bean(DeferredActionStore.class).save(new DeferredAction(sr, Instant.now().minusSeconds(60),
                ActionVerb.PERFORM_DEFERED, "O365JobsTest", com.encodeToString(), "O365JobsTest deferred"));
        // The first user's sharing on the ledger file is checked before processing, so its removal
        // is caused by the deferred action.
        assertTrue(standIn.getPermissions("u-bob", "ledger.txt").toString().contains("alice@contoso.example.com"));

        // the scheduler's run (every five minutes) takes the due action to the agent
        Method process = DeferredActionScheduler.class.getDeclaredMethod("process");
        process.setAccessible(true);
        process.invoke(bean(DeferredActionScheduler.class));
        await("alice's sharing removed", 60, () -> standIn.getPermissions("u-bob", "ledger.txt").toString(),
                s -> !s.contains("alice@contoso.example.com"));
    }
}
