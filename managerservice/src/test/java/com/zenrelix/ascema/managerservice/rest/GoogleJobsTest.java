package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionScheduler;
import com.zenrelix.ascema.stubs.google.GoogleStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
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
 * The agent as a Google Workspace device, against the Google Workspace stand-in (started here,
 * its address given to the agent through its GOOGLE_API_URL and GOOGLE_LABELS_URL settings and,
 * as Google's token URI, in the service account's key), through the manager's paths: credentials
 * tested and set, the domain's users, groups and Drive labels cached.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GoogleJobsTest extends AgentTestBase {

    static final String DOMAIN = "example-corp.example.com";
    static final String SERVICE = "scanner@example-corp.iam.gserviceaccount.com";
    static final String ADMIN_EMAIL = "admin@example-corp.example.com";
    static final GoogleStandIn standIn;
    static final KeyPair key;
    static final KeyPair otherKey;
    static String credentialsJson;
    static String searchInstanceId;
    static String actionsInstanceId;

    /*
     * The stand-in is up, and its address among the agent's settings, before AgentTestBase starts
     * the agent: the class is initialised when JUnit makes its one instance (PER_CLASS), before
     * the @BeforeAll methods run.
     */
    static {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            key = gen.generateKeyPair();
            otherKey = gen.generateKeyPair();
            String seed = """
                    {"domain": "%s", "serviceAccount": "%s", "admin": "%s", "publicKey": "%s",
                     "users": [{"id": "u1", "email": "admin@example-corp.example.com", "name": "Ada Admin",
                                "files": [{"name": "admin-notes.txt", "content": "not searched ZQ99999"}]},
                               {"id": "u2", "email": "bob@example-corp.example.com", "name": "Bob Jones",
                                "files": [{"name": "orders.txt", "content": "the order number is ZQ12345 this month",
                                           "sharedWith": ["carol@example-corp.example.com"]},
                                          {"name": "plain.txt", "content": "nothing to see here"},
                                          {"name": "deferred.txt", "content": "account ZQ24680 for later",
                                           "sharedWith": ["carol@example-corp.example.com"]},
                                          {"name": "Budget plan", "mimeType": "application/vnd.google-apps.document",
                                           "content": "a pink flamingo on the cover"}]},
                               {"id": "u3", "email": "carol@example-corp.example.com", "name": "Carol White",
                                "messages": [{"subject": "Invoice", "from": "dave@supplier.example", "body": "see attached",
                                              "attachments": [{"name": "invoice.txt", "content": "invoice ZQ54321 due"}]}],
                                "events": [{"summary": "Audit", "description": "bring the flamingo report"}]}],
                     "groups": [{"id": "g1", "email": "finance@example-corp.example.com", "name": "Finance",
                                 "members": ["bob@example-corp.example.com"]}],
                     "labels": [{"id": "lbl-secret", "title": "Top Secret"}, {"id": "lbl-open", "title": "Public"}]}
                    """.formatted(DOMAIN, SERVICE, ADMIN_EMAIL,
                    Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
            standIn = new GoogleStandIn(JsonParser.parseString(seed).getAsJsonObject(), 0);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
        standIn.start();
        moreAgentProperties = "GOOGLE_API_URL=" + standIn.getBaseUrl() + "\nGOOGLE_LABELS_URL=" + standIn.getBaseUrl() + "\n";
    }

    @AfterAll
    static void stopTheStandIn() {
        moreAgentProperties = "";
        standIn.stop();
    }

    /** The service account's JSON key, as Google's console gives it, with the stand-in's token URI. */
    static String keyFile(KeyPair kp) {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(kp.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        JsonObject o = new JsonObject();
        o.addProperty("type", "service_account");
        o.addProperty("client_email", SERVICE);
        o.addProperty("private_key", pem);
        o.addProperty("token_uri", standIn.getBaseUrl() + "/token");
        return o.toString();
    }

    /** Has the agent test the credentials, and returns the status it reports to the manager. */
    static JsonObject testCredentials(KeyPair kp) throws Exception {
        CompletableFuture<HttpResponse<String>> status = CompletableFuture.supplyAsync(() -> {
            try {
                return postForm("/api/cloudcredentials/status", token, Map.of("deviceId", deviceId));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(500);
        String b = "----googletestboundary";
        StringBuilder body = new StringBuilder();
        for (String[] f : new String[][]{{"host", DOMAIN}, {"user", SERVICE}, {"pwd", ADMIN_EMAIL}}) {
            body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                    .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"key.json\"\r\n")
                .append("Content-Type: application/json\r\n\r\n").append(keyFile(kp)).append("\r\n--").append(b).append("--\r\n");
        HttpResponse<String> r = send("POST", "/api/cloudcredentials/testcredentialsgoogle/" + deviceId, token,
                "multipart/form-data; boundary=" + b, body.toString());
        assertEquals(200, r.statusCode(), r.body());
        credentialsJson = r.body();
        return JsonParser.parseString(status.get(40, TimeUnit.SECONDS).body()).getAsJsonObject();
    }

    @Test
    @Order(1)
    void credentialsTestedAndSetThenUsersGroupsAndLabelsListed() throws Exception {
        JsonObject wrong = testCredentials(otherKey);
        assertFalse(wrong.get("connected").getAsBoolean(), wrong.toString());
        assertTrue(wrong.get("reason").getAsString().contains("Invalid JWT Signature"), wrong.toString());

        JsonObject good = testCredentials(key);
        assertTrue(good.get("connected").getAsBoolean(), good.toString());
        assertEquals(DOMAIN, good.get("connectedHostName").getAsString());

        assertEquals("true", postForm("/api/cloudcredentials/setcredentialsfromjson/" + deviceId, token,
                Map.of("encjson", credentialsJson, "type", "4")).body());
        await("the device to become a Google Workspace device", 30, () -> device(deviceId),
                d -> d.get("deviceType").getAsInt() == 4);

        // the manager asks the new cloud device for the domain's users, groups and Drive labels
        String ugs = await("users and groups of " + DOMAIN, 60,
                () -> postForm("/api/cloudcache/usergroups", token, Map.of("host", DOMAIN)).body(),
                s -> s.contains("carol@example-corp.example.com") && s.contains("Finance"));
        assertTrue(ugs.contains("\"Bob Jones\""), ugs);
        String users = postForm("/api/cloudcache/searchusers", token, Map.of("host", DOMAIN, "prefix", "Car")).body();
        assertTrue(users.contains("carol@example-corp.example.com") && !users.contains("bob@"), users);
        String labels = await("Drive labels of " + DOMAIN, 30,
                () -> postForm("/api/cloudcache/googlelabels", token, Map.of("host", DOMAIN)).body(),
                s -> s.contains("Top Secret"));
        assertTrue(labels.contains("lbl-open"), labels);
    }

    @Test
    @Order(2)
    void searchOfTwoUsersFindsDriveFileNativeDocumentMailAttachmentAndEventWithLinkAndOwner() throws Exception {
        String chosen = "[{\"displayName\":\"Bob Jones\",\"email\":\"bob@example-corp.example.com\",\"id\":\"u2\",\"hostname\":\"" + DOMAIN + "\"},"
                + "{\"displayName\":\"Carol White\",\"email\":\"carol@example-corp.example.com\",\"id\":\"u3\",\"hostname\":\"" + DOMAIN + "\"}]";
        String body = "{\"name\":\"googleSearch\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "," + keyword + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"googleFilter\":{\"searchDrives\":true,\"searchMail\":true,\"searchCalendar\":true,\"searchGoogleDocs\":true,"
                + "\"searchGoogleSpreadSheet\":true,\"searchGooglePresentation\":true,"
                + "\"searchAllUsers\":false,\"specificUsers\":" + chosen + ",\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, "googleSearchRun", "MEDIUM");
        searchInstanceId = instanceId;
        awaitState(templateId, instanceId, "numDone");

        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("orders.txt") && s.contains("Budget plan") && s.contains("invoice.txt")
                        && s.contains("carol@example-corp.example.com/Calendar/Audit"));
        assertFalse(res.contains("plain.txt") || res.contains("admin-notes"), res);
        assertTrue(res.contains("bob@example-corp.example.com/My Drive/orders.txt"), res);
        assertTrue(res.contains("https://drive.google.com/file/d/"), res);
        assertTrue(res.contains("https://docs.google.com/document/d/"), res);
        assertTrue(res.contains("https://mail.google.com/mail/u/carol@example-corp.example.com/#all/"), res);
        assertTrue(res.contains("\"user\":\"bob@example-corp.example.com\"") && res.contains("\"user\":\"carol@example-corp.example.com\""), res);
    }

    @Test
    @Order(3)
    void actionRestrictsAFileToItsOwnerAndIsUndone() throws Exception {
        JsonObject restrict = new JsonObject();
        restrict.addProperty("type", ActionType.GOOGLE_DRIVE_RESTRICT_TO_OWNER.toValue());
        restrict.addProperty("value", "");
        restrict.addProperty("displayString", "Restrict to owner");
        String body = "{\"name\":\"googleActions\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[],"
                + "\"actions\":[" + restrict + "],\"applyActionsAutomatically\":false,\"applyActionsDeferred\":false},"
                + "\"googleFilter\":{\"searchDrives\":true,\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, "googleActionsRun", "MEDIUM");
        actionsInstanceId = instanceId;
        awaitState(templateId, instanceId, "numDone");
        String path = "bob@example-corp.example.com/My Drive/orders.txt";
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains(path));
        assertEquals(List.of("user:bob@example-corp.example.com", "user:carol@example-corp.example.com"), standIn.sharingOf("orders.txt"));

        String perform = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId + "\",\"filepaths\":[\""
                + path + "\"],\"isPerform\":true}";
        assertEquals(200, postJson("/api/actions/performsimple", token, perform).statusCode());
        await("the file's sharing restricted to its owner", 60, () -> standIn.sharingOf("orders.txt"),
                l -> l.equals(List.of("user:bob@example-corp.example.com")));

        assertEquals(200, postJson("/api/actions/performsimple", token, perform.replace("\"isPerform\":true", "\"isPerform\":false"))
                .statusCode());
        await("the file shared again", 60, () -> standIn.sharingOf("orders.txt"),
                l -> l.equals(List.of("user:bob@example-corp.example.com", "user:carol@example-corp.example.com")));
    }

    /**
     * A confirm fetches the item again: a file whose match was taken out in Drive is resolved
     * (CONFIRMED_RESOLVED, 3), a native document that still matches keeps its status.
     */
    @Test
    @Order(4)
    void confirmResolvesAnEditedFileAndKeepsAStillMatchingDocument() throws Exception {
        JsonArray found = QuarantineJobsTest.withStatus(searchInstanceId, 0);
        standIn.editFile("orders.txt", "the order number was taken out");
        QuarantineJobsTest.confirm(searchInstanceId, QuarantineJobsTest.leaf(found, "orders.txt"));
        QuarantineJobsTest.confirm(searchInstanceId, QuarantineJobsTest.leaf(found, "Budget plan.txt"));

        QuarantineJobsTest.awaitLeaf(searchInstanceId, 3, "orders.txt");
        Thread.sleep(2000);
        assertNotNull(QuarantineJobsTest.leaf(QuarantineJobsTest.withStatus(searchInstanceId, 0), "Budget plan.txt"));
        assertNull(QuarantineJobsTest.leaf(QuarantineJobsTest.withStatus(searchInstanceId, 3), "Budget plan.txt"));
    }

    @Test
    @Order(5)
    void realTimeJobFindsAFileChangedInDrive() throws Exception {
        String body = "{\"name\":\"googleRT\",\"runOnAllDevices\":false,\"alertAutomatically\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"googleFilter\":{\"searchDrives\":true,\"searchMail\":true,\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String id = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        RTProtectionJobsTest.awaitDeviceState(id, JobState.RUNNING);
        Thread.sleep(3000);
        standIn.editFile("plain.txt", "now it holds ZQ77777");
        String res = await("the changed file reported", 60, () -> RTProtectionJobsTest.rtResults(id),
                s -> s.contains("plain.txt"));
        assertTrue(res.contains("bob@example-corp.example.com/My Drive/plain.txt"), res);
        assertFalse(res.contains("Budget plan"), res);
        assertEquals("true", send("DELETE", "/api/rtprotect/delete/" + id, token, null, null).body());
    }

    @Test
    @Order(6)
    void alertOnAResultIsMailedThroughGmailToItsUser() throws Exception {
        assertEquals("true", postForm("/api/admin/settings/alertconfig", token,
                Map.of("settings", "{\"alertByGmail\":true}")).body());
        try {
            SearchResultStored sr = bean(StoredResultStore.class).getResultsForTaskInstanceAndDeviceAndFile(searchInstanceId,
                    deviceId, "bob@example-corp.example.com/My Drive/Budget plan.txt").get(0);
            assertEquals("true", postForm("/api/results/alertbyid", token, Map.of("ids", String.valueOf(sr.getId()),
                    "msg", "{\"title\":\"Sensitive data\",\"body\":\"Please look at your document\"}", "matchid", "false")).body());
            JsonObject sent = await("the alert mail", 60, () -> standIn.getSentMail(), l -> !l.isEmpty()).get(0);
            assertEquals(ADMIN_EMAIL, sent.get("from").getAsString());
            assertEquals("Sensitive data", sent.get("subject").getAsString());
            assertTrue(sent.getAsJsonArray("to").toString().contains("bob@example-corp.example.com"), sent.toString());
        } finally {
            postForm("/api/admin/settings/alertconfig", token, Map.of("settings", "{\"alertByGmail\":false}"));
        }
    }

    /** A deferred action falls due: the agent checks the file still matches and restricts its sharing. */
    @Test
    @Order(7)
    void dueDeferredActionRestrictsAFileThatStillMatches() throws Exception {
        String path = "bob@example-corp.example.com/My Drive/deferred.txt";
        SearchResultStored sr = await("the deferred file's result", 30, () -> bean(StoredResultStore.class)
                .getResultsForTaskInstanceAndDeviceAndFile(actionsInstanceId, deviceId, path), l -> !l.isEmpty()).get(0);
        DeferredHostAndPathActionsCommand com = new DeferredHostAndPathActionsCommand();
        com.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
        com.setIsPerform(true);
        com.setUnit(DeferredTimeUnit.MINUTES);
        com.setTimeValue(1);
        bean(DeferredActionStore.class).save(new DeferredAction(sr, Instant.now().minusSeconds(60),
                ActionVerb.PERFORM_DEFERED, "GoogleJobsTest", com.encodeToString(), "GoogleJobsTest deferred"));
        Method process = DeferredActionScheduler.class.getDeclaredMethod("process");
        process.setAccessible(true);
        process.invoke(bean(DeferredActionScheduler.class));
        await("the deferred file's sharing restricted to its owner", 60, () -> standIn.sharingOf("deferred.txt"),
                l -> l.equals(List.of("user:bob@example-corp.example.com")));
    }

    @Test
    @Order(8)
    void retrievalCopiesAMatchingDriveFileToTheManager() throws Exception {
        Path dataFolder = Files.createTempDirectory("google-retrieval");
        String body = "{\"name\":\"googleRetrieval\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"baseDataFolder\":" + new JsonPrimitive(dataFolder.toString()) + ","
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"googleFilter\":{\"searchDrives\":true,\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/retrieval/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = RetrievalJobsTest.runRetrieval(templateId, "googleRetrievalRun");
        await("the retrieved file", 60, () -> RetrievalJobsTest.retrieved(instanceId), s -> s.contains("deferred.txt"));
        Map<String, byte[]> files = await("the copy in the data folder", 30, () -> RetrievalJobsTest.filesUnder(dataFolder),
                m -> m.containsKey("deferred.txt"));
        assertEquals("account ZQ24680 for later", new String(files.get("deferred.txt"), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Label actions on all of a search's results: a Drive label on the files, a Gmail label on the mail. */
    @Test
    @Order(9)
    void bulkLabelActionsLabelDriveFilesAndMail() throws Exception {
        JsonArray actions = new JsonArray();
        for (Object[] a : new Object[][]{{ActionType.GOOGLE_DRIVE_LABEL, "{\"labelId\":\"lbl-secret\",\"labelName\":\"Top Secret\"}"},
                {ActionType.GOOGLE_MAIL_LABEL, "Sensitive"}}) {
            JsonObject o = new JsonObject();
            o.addProperty("type", ((ActionType) a[0]).toValue());
            o.addProperty("value", (String) a[1]);
            o.addProperty("displayString", a[0].toString());
            actions.add(o);
        }
        String body = "{\"name\":\"googleLabels\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[],"
                + "\"actions\":" + actions + ",\"applyActionsAutomatically\":false,\"applyActionsDeferred\":false},"
                + "\"googleFilter\":{\"searchDrives\":true,\"searchMail\":true,\"searchAllUsers\":true,\"specificUsers\":[],"
                + "\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, "googleLabelsRun", "MEDIUM");
        awaitState(templateId, instanceId, "numDone");
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains("deferred.txt") && s.contains("invoice.txt"));

        r = postJson("/api/actions/performbulk", token, "{\"taskId\":\"" + templateId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"selectAll\":true,\"datapoints\":[],\"isPerform\":true}");
        assertEquals(200, r.statusCode(), r.body());
        await("the Drive label on the file", 60, () -> standIn.driveLabelsOf("deferred.txt"), l -> l.equals(List.of("lbl-secret")));
        await("the Gmail label on the message", 60, () -> standIn.mailLabelsOf("carol@example-corp.example.com", "Invoice"),
                l -> l.equals(List.of("Sensitive")));
    }
}
