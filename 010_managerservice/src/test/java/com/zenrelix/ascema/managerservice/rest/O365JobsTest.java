package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.stubs.o365.O365StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent as a Microsoft 365 device, against the Microsoft 365 stand-in (started here, its
 * address given to the agent through its O365_LOGIN_URL and O365_GRAPH_URL settings), through the
 * manager's paths: credentials tested and set, the tenant's users, groups and labels cached.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class O365JobsTest extends AgentTestBase {

    static final String TENANT = "contoso-tenant-id";
    static final String APP = "app-1234";
    static final String SECRET = "s3cret-value";
    static final String SEED = """
            {"tenant": "%s", "clientId": "%s", "secret": "%s",
             "users": [
               {"id": "u-alice", "displayName": "Alice Smith", "mail": "alice@contoso.example",
                "files": [{"name": "orders.txt", "content": "the order number is ZQ12345 for this month",
                           "sharedWith": ["bob@contoso.example"]},
                          {"name": "plain.txt", "content": "nothing to see here"}]},
               {"id": "u-bob", "displayName": "Bob Jones", "mail": "bob@contoso.example",
                "messages": [{"subject": "Invoice", "body": "see the attachment", "from": "carol@supplier.example",
                              "attachments": [{"name": "invoice.txt", "content": "a pink flamingo stood there"}]}]}],
             "groups": [
               {"id": "g-finance", "displayName": "Finance", "mail": "finance@contoso.example",
                "members": ["u-alice", "u-bob"],
                "channels": [{"displayName": "General",
                              "messages": [{"body": "the budget code is ZQ77777", "from": "u-bob"}]}]},
               {"id": "g-all", "displayName": "All Staff", "members": ["u-alice", "u-bob"]}],
             "labels": [
               {"id": "lbl-conf", "name": "Confidential", "description": "Business data", "color": "#ff0000",
                "tooltip": "Keep inside", "isActive": true, "isAppliable": true, "hasProtection": true},
               {"id": "lbl-pub", "name": "Public", "description": "Anyone", "color": "#00ff00",
                "tooltip": "Share freely", "isActive": true, "isAppliable": true, "hasProtection": false}]}
            """.formatted(TENANT, APP, SECRET);

    static O365StandIn standIn;
    static String credentialsJson;

    /** Hides AgentTestBase's: the stand-in must be up before the agent starts with its address. */
    @BeforeAll
    static void startTheAgent() throws Exception {
        standIn = new O365StandIn(JsonParser.parseString(SEED).getAsJsonObject(), 0);
        standIn.start();
        extraAgentSettings = "O365_LOGIN_URL=" + standIn.getBaseUrl() + "\nO365_GRAPH_URL=" + standIn.getBaseUrl() + "\n";
        AgentTestBase.startTheAgent();
    }

    @AfterAll
    static void stopTheStandIn() {
        extraAgentSettings = "";
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Has the agent test the credentials, and returns the status it reports to the manager. */
    static JsonObject testCredentials(String secret) throws Exception {
        CompletableFuture<HttpResponse<String>> status = CompletableFuture.supplyAsync(() -> {
            try {
                return postForm("/api/cloudcredentials/status", token, Map.of("deviceId", deviceId));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(500);
        HttpResponse<String> r = postForm("/api/cloudcredentials/testsimplecredentials/3/" + deviceId, token,
                Map.of("host", TENANT, "user", APP, "pwd", secret));
        assertEquals(200, r.statusCode(), r.body());
        credentialsJson = r.body();
        return JsonParser.parseString(status.get(40, TimeUnit.SECONDS).body()).getAsJsonObject();
    }

    @Test
    @Order(1)
    void credentialsTestedAndSetThenUsersGroupsAndLabelsListed() throws Exception {
        JsonObject wrong = testCredentials("not-the-secret");
        assertFalse(wrong.get("connected").getAsBoolean(), wrong.toString());
        assertTrue(wrong.get("reason").getAsString().contains("Invalid client secret"), wrong.toString());

        JsonObject good = testCredentials(SECRET);
        assertTrue(good.get("connected").getAsBoolean(), good.toString());
        assertEquals(TENANT, good.get("connectedHostName").getAsString());

        assertEquals("true", postForm("/api/cloudcredentials/setcredentialsfromjson/" + deviceId, token,
                Map.of("encjson", credentialsJson, "type", "3")).body());
        await("the device to become a Microsoft 365 device", 30, () -> device(deviceId),
                d -> d.get("deviceType").getAsInt() == 3);

        // the manager asks the new cloud device for the tenant's users, groups and labels
        String ugs = await("users and groups of " + TENANT, 60,
                () -> postForm("/api/cloudcache/usergroups", token, Map.of("host", TENANT)).body(),
                s -> s.contains("bob@contoso.example") && s.contains("All Staff"));
        assertTrue(ugs.contains("\"Alice Smith\""), ugs);
        assertTrue(ugs.contains("\"Finance\""), ugs);
        String users = postForm("/api/cloudcache/searchusers", token, Map.of("host", TENANT, "prefix", "Bo")).body();
        assertTrue(users.contains("bob@contoso.example") && !users.contains("alice"), users);
        String labels = await("sensitivity labels of " + TENANT, 30,
                () -> postForm("/api/cloudcache/miplabels", token, Map.of("host", TENANT)).body(),
                s -> s.contains("Confidential"));
        assertTrue(labels.contains("lbl-pub"), labels);
    }

    @Test
    @Order(2)
    void searchFindsDriveFileMailAttachmentAndChannelMessageWithLinkAndOwner() throws Exception {
        String body = "{\"name\":\"o365Search\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "," + keyword + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"o365Filter\":{\"searchDrives\":true,\"searchMail\":true,\"searchTeams\":true,"
                + "\"searchAllUsers\":true,\"specificUsers\":[],\"searchAllGroups\":true,\"specificGroups\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, "o365SearchRun", "MEDIUM");
        awaitState(templateId, instanceId, "numDone");

        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("orders.txt") && s.contains("invoice.txt") && s.contains("Teams/Finance/General"));
        assertFalse(res.contains("plain.txt"), res);
        assertTrue(res.contains("alice@contoso.example/OneDrive/orders.txt"), res);
        assertTrue(res.contains("https://" + TENANT + "-my.sharepoint.example/personal/u-alice/Documents/orders.txt"), res);
        assertTrue(res.contains("bob@contoso.example/Mail/Invoice/invoice.txt"), res);
        // each with its area and, as its user, the e-mail of the drive's or mailbox's owner or the message's sender
        assertTrue(res.contains("\"area\":\"M365 OneDrive\"") && res.contains("\"area\":\"M365 Outlook\"")
                && res.contains("\"area\":\"M365 Teams Chat\""), res);
        assertTrue(res.contains("\"user\":\"alice@contoso.example\"") && res.contains("\"user\":\"bob@contoso.example\""), res);
    }
}
