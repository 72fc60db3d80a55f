/*
 * Drives the Atlassian connector end to end from the outside: a stub Atlassian site is seeded from
 * JSON and started before the agent, and the device is then registered as the site's Atlassian
 * device. Each test talks to the manager over its REST API, either through long-poll requests that
 * deliver the agent's answers (waitFor) or by polling results with await, and checks the outcome
 * on the manager or directly on the stub site. The stub's state is shared and changed by several
 * tests: pages, commits and an issue description are added or edited, and labels, restrictions and
 * copies are made. One search with actions is run once and cached for the three tests that act on
 * its results.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointcommon.domain.DeferredTimeUnit;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.managerdomain.domain.DeferredAction;
import com.zenrelix.ascema.managerdomain.domain.SearchResultStored;
import com.zenrelix.ascema.managerdomain.web.WebHostAndPath;
import com.zenrelix.ascema.managerdomain.web.actions.DeferredHostAndPathActionsCommand;
import com.zenrelix.ascema.managerpersistence.DeferredActionStore;
import com.zenrelix.ascema.managerpersistence.StoredResultStore;
import com.zenrelix.ascema.managerservice.controllers.tasks.actions.DeferredActionScheduler;
import com.zenrelix.ascema.stubs.atlassian.AtlassianStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Test;

/**
 * The Atlassian connector through both programs: the agent, given credentials for an Atlassian
 * site (the stand-in, started here), tests them per product, lists the site's cloud items in the
 * manager's cloud cache, searches Jira, Confluence and Bitbucket and watches them in real time,
 * acts on results and undoes that, confirms them and performs deferred actions.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AtlassianJobsTest extends AgentTestBase {

    /**
     * Login of the seeded site user; it must equal the only entry under "credentials" in seed(),
     * or every request made with it is refused.
     */
    static final String USER = "alice@x.example";
    static final String TOKEN = "tok-alice";
    /**
     * The same fixed past instant in two formats: OLD in the offset form the seed uses for Jira
     * issues and workflows, and OLD_ISO in the Z form it uses for Confluence and Bitbucket.
     */
    static final String OLD = "2024-05-01T10:00:00.000+0000";
    static final String OLD_ISO = "2024-05-01T10:00:00.000Z";

    /**
     * Set once by the static initializer and stopped in stopTheStub; the tests use it to change
     * the site's content while the agent is watching.
     */
    static AtlassianStub stub;
    /**
     * Base URL of the stub site, read back from the running stub, so it is known only after the
     * stub has started.
     */
    static String host;

    /**
     * Seed for the stub site: users and groups, one Confluence space with four pages, one Jira
     * project with three issues, a security scheme, two workflows and one Bitbucket repository
     * with two commits. formatted(OLD, OLD_ISO) fills each "%1$s" with OLD and each "%2$s" with
     * OLD_ISO, so issues and workflows get the offset form and pages, comments, attachments and
     * commits get the ISO form. Pages link to their parents by parentId, so page 202 sits at
     * ENG/Home/Runbook. In commit c0ffee2, a null file value deletes config/secret.txt.
     */
    static String seed() {
        return """
            {"credentials": [{"user": "alice@x.example", "token": "tok-alice"}],
             "users": [{"accountId": "acc-alice", "displayName": "Alice", "email": "alice@x.example", "accountType": "atlassian"},
                       {"accountId": "acc-bob", "displayName": "Bob", "email": "bob@x.example", "accountType": "atlassian"},
                       {"accountId": "acc-bot", "displayName": "Build bot", "email": "", "accountType": "app"}],
             "groups": [{"name": "devs", "members": ["acc-bob"]},
                        {"name": "confluence-users", "members": ["acc-alice", "acc-bob", "acc-bot"]}],
             "spaces": [{"id": "101", "key": "ENG", "name": "Engineering", "type": "global"}],
             "pages": [{"id": "201", "spaceKey": "ENG", "title": "Home", "body": "welcome", "author": "acc-alice",
                        "created": "%2$s", "updated": "%2$s"},
                       {"id": "202", "spaceKey": "ENG", "title": "Runbook", "parentId": "201", "body": "call ZQ11111 first",
                        "author": "acc-bob", "created": "%2$s", "updated": "%2$s",
                        "comments": [{"id": "cm1", "author": "acc-alice", "body": "a flamingo flew by", "created": "%2$s"},
                                     {"id": "cm2", "author": "acc-alice", "body": "thanks", "created": "%2$s"}],
                        "attachments": [{"id": "at1", "title": "keys.txt", "author": "acc-alice", "created": "%2$s",
                                         "content": "the flamingo key"}]},
                       {"id": "204", "spaceKey": "ENG", "title": "Draft", "body": "draft with ZQ77777", "author": "acc-bob",
                        "created": "%2$s", "updated": "%2$s"},
                       {"id": "205", "spaceKey": "ENG", "title": "Plan", "body": "plan with ZQ88888", "author": "acc-bob",
                        "created": "%2$s", "updated": "%2$s"}],
             "projects": [{"id": "10001", "key": "PRJ", "name": "Project One", "browsers": ["acc-alice", "acc-bob"]}],
             "securitySchemes": [{"id": "1", "name": "Default", "levels": [{"id": "11", "name": "Staff", "description": "staff only"}]}],
             "issues": [{"id": "3001", "key": "PRJ-1", "project": "PRJ", "summary": "Card payments",
                         "description": "the reference ZQ12345 is in here", "reporter": "acc-bob",
                         "created": "%1$s", "updated": "%1$s",
                         "comments": [{"id": "c1", "author": "acc-alice", "body": "seen a flamingo", "created": "%1$s"}],
                         "attachments": [{"id": "a1", "filename": "notes.txt", "author": "acc-alice", "created": "%1$s",
                                          "content": "another flamingo here"}]},
                        {"id": "3002", "key": "PRJ-2", "project": "PRJ", "summary": "Plain",
                         "description": "nothing to see", "reporter": "acc-alice", "created": "%1$s", "updated": "%1$s",
                         "comments": [{"id": "c2", "author": "acc-bob", "body": "all fine", "created": "%1$s"}]},
                        {"id": "3003", "key": "PRJ-3", "project": "PRJ", "summary": "Quiet",
                         "description": "nothing yet", "reporter": "acc-alice", "created": "%1$s", "updated": "%1$s"}],
             "workflows": [{"entityId": "wf-1", "name": "Support flow", "description": "support", "projects": ["PRJ"],
                            "statuses": ["Open", "Done"], "transitions": [{"id": "11", "name": "Escalate",
                                                                          "description": "call ZQ44444 first"}],
                            "created": "%1$s", "updated": "%1$s"},
                           {"entityId": "wf-2", "name": "Unused flow", "description": "ZQ55555", "projects": [],
                            "created": "%1$s", "updated": "%1$s"}],
             "repositories": [{"workspace": "acme", "slug": "webapp", "admins": ["acc-alice"],
                               "commits": [{"hash": "c0ffee1", "author": "acc-bob", "message": "first", "date": "%2$s",
                                            "files": {"README.md": "hello", "config/secret.txt": "old ZQ22222"}},
                                           {"hash": "c0ffee2", "author": "acc-alice", "message": "tidy up", "date": "%2$s",
                                            "files": {"config/secret.txt": null, "app/keys.txt": "key ZQ33333"}}]}],
             "connectAppSecret": "app-secret"}
            """.formatted(OLD, OLD_ISO);
    }

    /**
     * Starts the stand-in before the base class starts the agent, which is told where Bitbucket
     * Cloud's API and the Connect app are: the class is initialised when JUnit makes its one
     * instance (PER_CLASS), before the @BeforeAll methods run.
     */
    static {
        // A static initializer cannot throw checked exceptions, so file or server failures are
        // wrapped. The class then fails to initialise, and none of its tests run.
        try {
            Path seed = Files.createTempFile("atlassian-seed", ".json");
            Files.writeString(seed, seed());
            // The stub reads its content from a temporary seed file, so the JSON has to be written
            // to disk before construction.
            stub = new AtlassianStub(seed, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The host is taken from the running stub rather than from a fixed port, and every later
        // URL in the class is built from it.
        host = stub.url();
        // Both the Bitbucket Cloud API and the Connect app are pointed at the stub, so the agent
        // calls the stub for every product and not only for the site host held in the credentials.
        moreAgentProperties = "BITBUCKET_CLOUD_API_URL=" + host + "\nCONNECT_APP_URL=" + host + "\n";
    }

    @BeforeAll
    static void becomeTheSitesAtlassianDevice() throws Exception {
        // JUnit runs a superclass's @BeforeAll methods before a subclass's, so the agent has
        // already started with these properties. Clearing the shared static keeps them from
        // carrying over to whatever reads it next.
        moreAgentProperties = "";
        // the device becomes the site's Atlassian device
        HttpResponse<String> set = postForm("/api/cloudcredentials/setcredentialsfromjson/" + deviceId, token,
                Map.of("encjson", credentials(TOKEN).toJSON(), "type", String.valueOf(DeviceType.ATLASSIAN.ordinal())));
        // The manager answers with the literal body "true" on success. The device type goes as the
        // enum's ordinal, so it depends on the order of DeviceType's constants.
        assertEquals("true", set.body());
    }

    @AfterAll
    static void stopTheStub() {
        // The guard covers a failed static initializer, which leaves stub null.
        if (stub != null) {
            stub.stop();
        }
    }

    /**
     * Builds cloud credentials for the stub host, enabling all three products; the boolean
     * argument is passed as true here for every caller.
     */
    static CloudCredentials credentials(String pwd) {
        return CloudCredentials.createForAtlassian(host, USER, pwd,
                Set.of(PlatformSubType.CONFLUENCE, PlatformSubType.JIRA, PlatformSubType.BITBUCKET), true);
    }

    /** Starts the long-poll request, lets the trigger run, and returns what the request answers. */
    static String waitFor(String pollPath, java.util.concurrent.Callable<HttpResponse<String>> trigger) throws Exception {
        // The poll runs asynchronously and must be in flight before the trigger is sent, because
        // its answer is what the trigger eventually produces.
        HttpRequest wait = HttpRequest.newBuilder(URI.create("http://localhost:" + uiPort + pollPath))
                .header("Authorization", token).POST(HttpRequest.BodyPublishers.noBody()).build();
        CompletableFuture<HttpResponse<String>> answer = HttpClient.newHttpClient()
                .sendAsync(wait, HttpResponse.BodyHandlers.ofString());
        // Gives the poll a one-second head start on the trigger.
        Thread.sleep(1000);
        HttpResponse<String> r = trigger.call();
        // The trigger only has to be accepted with 200; the actual result comes back on the poll.
        assertEquals(200, r.statusCode(), r.body());
        // Waits at most 60 seconds; a timeout throws and fails the test instead of hanging it.
        HttpResponse<String> a = answer.get(60, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(200, a.statusCode(), a.body());
        return a.body();
    }

    /** Has the agent test the credentials and returns the statuses it reports, by product. */
    static JsonArray testCredentials(String pwd, boolean cloud) throws Exception {
        // Sends the three products as a comma-separated list of PlatformSubType ordinals, so the
        // answer should hold one status per product: three entries, as the first test asserts.
        return JsonParser.parseString(waitFor("/api/cloudcredentials/statusmultiple?deviceId=" + deviceId,
                () -> postForm("/api/cloudcredentials/testcredentialsatlassian/" + deviceId, token,
                        Map.of("host", host, "user", USER, "pwd", pwd, "isCloud", String.valueOf(cloud), "subtypes",
                                PlatformSubType.CONFLUENCE.ordinal() + "," + PlatformSubType.JIRA.ordinal() + ","
                                + PlatformSubType.BITBUCKET.ordinal())))).getAsJsonArray();
    }

    /** Whether the agent finds the Confluence page at the path. */
    static boolean pathExists(String path) throws Exception {
        // The status poll is keyed by the URL-encoded path itself. Only the first status in the
        // answer is read.
        String status = waitFor("/api/atlassian/status?deviceId=" + java.net.URLEncoder.encode(path, "UTF-8"),
                () -> postForm("/api/atlassian/checkPath", token, Map.of("path", path)));
        // Example: "ENG/Home/Runbook" exists because page 202 has parent 201 ("Home") in space
        // ENG, while "ENG/Runbook/Home" reverses that chain and is not found.
        return JsonParser.parseString(status).getAsJsonArray().get(0).getAsJsonObject().get("connected").getAsBoolean();
    }

    static String cloudCache(String what) throws Exception {
        // Reads one kind of cached item (spaces, projects, schemes, repos or usergroups) for the
        // stub host, and fails unless the manager answers 200.
        HttpResponse<String> r = postForm("/api/cloudcache/" + what, token, Map.of("host", host));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    @Test
    void credentialsAreTestedPerProductAndTheSitesItemsListed() throws Exception {
        // With a wrong token every product reports disconnected, and its reason must carry the
        // HTTP 401 the site returns.
        JsonArray wrong = testCredentials("not-the-token", true);
        assertEquals(3, wrong.size(), wrong.toString());
        for (JsonElement e : wrong) {
            JsonObject st = e.getAsJsonObject();
            assertFalse(st.get("connected").getAsBoolean(), st.toString());
            assertTrue(st.get("reason").getAsString().contains("401"), st.toString());
        }
        JsonArray good = testCredentials(TOKEN, true);
        assertEquals(3, good.size(), good.toString());
        for (JsonElement e : good) {
            assertTrue(e.getAsJsonObject().get("connected").getAsBoolean(), e.toString());
        }
        // credentials that say on-prem: the on-prem sign-in fails on the cloud site, the cloud one follows
        for (JsonElement e : testCredentials(TOKEN, false)) {
            assertTrue(e.getAsJsonObject().get("connected").getAsBoolean(), e.toString());
        }
        // A bare space key also counts as an existing path.
        assertTrue(pathExists("ENG/Home/Runbook"));
        assertTrue(pathExists("ENG"));
        assertFalse(pathExists("ENG/Runbook/Home"));

        // the manager asks a device with new credentials for its items ten seconds later
        await("spaces", 90, () -> cloudCache("spaces"), s -> s.contains("ENG"));
        assertTrue(cloudCache("spaces").contains("Engineering"));
        await("projects", 60, () -> cloudCache("projects"), s -> s.contains("PRJ"));
        await("schemes", 60, () -> cloudCache("schemes"), s -> s.contains("Staff"));
        await("repos", 60, () -> cloudCache("repos"), s -> s.contains("webapp"));
        String ugs = await("users", 60, () -> cloudCache("usergroups"),
                s -> s.contains("bob@x.example") && s.contains("alice@x.example"));
        assertTrue(ugs.contains("confluence-users") && ugs.contains("devs"), ugs);
        // The bot account is a member of confluence-users but has an empty e-mail and account type
        // "app", and it must not appear in the listing; the two people with e-mails must.
        assertFalse(ugs.contains("Build bot"), ugs);
    }

    static String atlassianFilter() {
        // A Jira-only filter covering issues, comments, attachments and workflows in every
        // project. historyType 0 and historyDepth 0 are used for every search in this class except
        // the Bitbucket history one.
        return "{\"searchJira\":true,\"searchJiraIssues\":true,\"searchJiraComments\":true,"
                + "\"searchJiraAttachments\":true,\"searchJiraWorkflows\":true,\"searchAllProjects\":true,\"specificProjects\":[],"
                + "\"specificSpaces\":[],\"specificRepos\":[],\"alertConfig\":{\"type\":0,\"value\":\"\"},"
                + "\"historyType\":0,\"historyDepth\":0}";
    }

    /** Runs a unified search for both patterns with the Atlassian filter and returns its instance id once done. */
    static String search(String name, String filter) throws Exception {
        // The first eight characters of the device id make the template name unique per device,
        // which assumes deviceId has at least eight characters. Both patterns go into one
        // commonFilter.
        String body = "{\"name\":\"" + name + deviceId.substring(0, 8) + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + regex + "," + keyword + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"atlassianFilter\":" + filter + "}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // Runs the new template once and blocks until the instance counts as done. Its results can
        // still arrive at the manager later, which is why the callers then await them.
        String instanceId = run(templateId, name + " run", "MEDIUM");
        awaitState(templateId, instanceId, "numDone");
        return instanceId;
    }

    @Test
    void aJiraSearchReportsTheMatchesOfIssuesCommentsAttachmentsAndTheProjectsWorkflows() throws Exception {
        // In the seed, issue PRJ-1 is the one expected to match in its description, comment c1 and
        // attachment notes.txt, and workflow wf-1 is expected to match through its transition's
        // description.
        String instanceId = search("jira", atlassianFilter());
        // the manager takes in results a moment after the job is done
        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("\"filePath\":\"PRJ/PRJ-1\"") && s.contains("notes.txt") && s.contains("comment c1")
                        && s.contains("PRJ workflow Support flow"));
        // The owner is the reporter's display name (acc-bob resolves to "Bob"), not the account
        // id.
        assertTrue(res.contains("\"owner\":\"Bob\""), res);
        assertTrue(res.contains(host + "/browse/PRJ-1"), res);
        // The workflow's link carries its name form-encoded, with a space becoming "+".
        assertTrue(res.contains("workflowName=Support+flow"), res);
        // PRJ-2 is expected to have no match. "Unused flow" is absent even though its description
        // holds a ZQ value, because its "projects" list is empty.
        assertFalse(res.contains("PRJ-2") || res.contains("Unused flow"), res);
        // a confirm finds the workflow's match still there: marked resolved, it is alerted again
        JsonObject leaf = QuarantineJobsTest.leaf(QuarantineJobsTest.withStatus(instanceId, 0), "PRJ workflow Support flow");
        // Status 2 is written into the leaf before confirming, and awaitLeaf then expects status
        // 1.
        leaf.getAsJsonObject("result").addProperty("status", 2);
        QuarantineJobsTest.confirm(instanceId, leaf);
        QuarantineJobsTest.awaitLeaf(instanceId, 1, "PRJ workflow Support flow");
    }

    static String confluenceFilter() {
        // A Confluence-only filter over pages, comments and attachments in all spaces.
        return "{\"searchConfluence\":true,\"searchConfluencePages\":true,\"searchConfluenceComments\":true,"
                + "\"searchConfluenceAttachments\":true,\"searchAllSpaces\":true,\"specificSpaces\":[],"
                + "\"specificProjects\":[],\"specificRepos\":[],\"alertConfig\":{\"type\":0,\"value\":\"\"},"
                + "\"historyType\":0,\"historyDepth\":0}";
    }

    @Test
    void aConfluenceSearchReportsTheMatchesOfPagesCommentsAndAttachments() throws Exception {
        String instanceId = search("confluence", confluenceFilter());
        // The Runbook page, its attachment keys.txt and its comment cm1 are each reported under
        // the page's path; the attachment and comment add their own suffix.
        String res = await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("\"filePath\":\"ENG/Home/Runbook\"") && s.contains("ENG/Home/Runbook/keys.txt")
                        && s.contains("ENG/Home/Runbook comment cm1"));
        // Runbook's author is acc-bob, so its owner is "Bob". The link uses the page id, 202, not
        // the title.
        assertTrue(res.contains("\"owner\":\"Bob\""), res);
        assertTrue(res.contains(host + "/wiki/spaces/ENG/pages/202"), res);
        // Comment cm2 and the Home page are expected to have no match, so neither is reported.
        assertFalse(res.contains("comment cm2") || res.contains("\"ENG/Home\""), res);
    }

    static String bitbucketFilter(int historyType) {
        // Only historyType varies. The tests pass 0 for the files as they stand at the latest
        // commit and 1 to include files from older commits as well.
        return "{\"searchBitbucket\":true,\"searchAllRepos\":true,\"specificRepos\":[],\"specificSpaces\":[],"
                + "\"specificProjects\":[],\"alertConfig\":{\"type\":0,\"value\":\"\"},"
                + "\"historyType\":" + historyType + ",\"historyDepth\":0}";
    }

    @Test
    void aBitbucketSearchFindsTheCurrentFilesOrAlsoThoseOfItsHistory() throws Exception {
        String current = search("bbcurrent", bitbucketFilter(0));
        String res = await("results of " + current, 30, () -> results(current), s -> s.contains("acme/webapp/app/keys.txt"));
        // config/secret.txt was deleted by c0ffee2, so it is absent from the current tree even
        // though c0ffee1 held a ZQ value in it.
        assertFalse(res.contains("secret.txt"), res);
        // each file under the commit that changed it last
        assertTrue(res.contains("\"version\":\"c0ffee2\"") && res.contains("\"owner\":\"Alice\""), res);
        String history = search("bbhistory", bitbucketFilter(1));
        // With history included, the deleted file from c0ffee1 is reported as well.
        await("results of " + history, 30, () -> results(history),
                s -> s.contains("acme/webapp/app/keys.txt") && s.contains("acme/webapp/config/secret.txt"));
    }

    @Test
    void aChangedIssueIsFoundByRealTimeProtection() throws Exception {
        // A real-time job on this device alone, with only the regex pattern and the Jira filter.
        // It is built as raw JSON, so the names and ids must not contain quotes.
        String body = "{\"name\":\"jirart" + deviceId.substring(0, 8) + "\",\"runOnAllDevices\":false,\"alertAutomatically\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"atlassianFilter\":" + atlassianFilter() + "}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String id = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        // The issue is changed only after the device reports the job running, so that the change
        // happens while the monitor is active.
        RTProtectionJobsTest.awaitDeviceState(id, com.zenrelix.ascema.endpointcommon.domain.JobState.RUNNING);
        // PRJ-3 is expected to have no match at first and gains a ZQ value here; its change is
        // what the job should report.
        stub.setDescription("PRJ-3", "now it holds ZQ67890");
        String res = await("the change reported", 90, () -> RTProtectionJobsTest.rtResults(id), s -> s.contains("PRJ-3"));
        assertTrue(res.contains(host + "/browse/PRJ-3"), res);
        // PRJ-1 already matched before the job started and was not changed, so it must not be
        // reported.
        assertFalse(res.contains("PRJ-1"), res);
        // Deleting the job is part of the test: it keeps the monitor from running into later
        // tests, and the endpoint must answer "true".
        assertEquals("true", send("DELETE", "/api/rtprotect/delete/" + id, token, null, null).body());
    }

    @Test
    void aNewPageAndANewCommitAreFoundByRealTimeProtection() throws Exception {
        // Confluence pages and Bitbucket in one filter, with Jira left out, so a single job
        // watches both the space and the repository.
        String filter = "{\"searchConfluence\":true,\"searchConfluencePages\":true,\"searchAllSpaces\":true,"
                + "\"searchBitbucket\":true,\"searchAllRepos\":true,\"specificSpaces\":[],\"specificProjects\":[],"
                + "\"specificRepos\":[],\"alertConfig\":{\"type\":0,\"value\":\"\"},\"historyType\":0,\"historyDepth\":0}";
        String body = "{\"name\":\"confbbrt" + deviceId.substring(0, 8) + "\",\"runOnAllDevices\":false,\"alertAutomatically\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"config\":{"
                + "\"commonFilter\":{\"patterns\":[" + regex + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"atlassianFilter\":" + filter + "}}";
        HttpResponse<String> r = postJson("/api/rtprotect/run", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String id = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        RTProtectionJobsTest.awaitDeviceState(id, com.zenrelix.ascema.endpointcommon.domain.JobState.RUNNING);
        // the Bitbucket monitor first notes each branch's latest commit
        Thread.sleep(5000);
        // Page 203 is new, created under space ENG with no parent, so its path is ENG/Incident.
        stub.addPage("ENG", "203", "Incident", "the card ZQ44444 leaked", "acc-bob");
        // Commit c0ffee3 adds one file; the commit is expected to be found because it is newer
        // than the latest commit recorded when the monitor started.
        stub.addCommit("acme", "webapp", "", "c0ffee3", "acc-bob", "add more", Map.of("app/more.txt", "key ZQ55555"));
        String res = await("the changes reported", 90, () -> RTProtectionJobsTest.rtResults(id),
                s -> s.contains("ENG/Incident") && s.contains("acme/webapp/app/more.txt"));
        assertTrue(res.contains(host + "/wiki/spaces/ENG/pages/203"), res);
        // Content that existed before the job started (the Runbook page and app/keys.txt) must not
        // be reported.
        assertFalse(res.contains("Runbook") || res.contains("keys.txt"), res);
        assertEquals("true", send("DELETE", "/api/rtprotect/delete/" + id, token, null, null).body());
    }

    /** Calls the stand-in as a user of the site would. */
    static String site(String path) throws Exception {
        // Calls the stub site directly with Basic auth for the seeded user, which lets tests check
        // the site's own state after actions, independently of the manager. Any status other than
        // 200 fails the test.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host + path))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((USER + ":" + TOKEN).getBytes()))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Instance id of the shared actions search, null until searchWithActions() first runs.
     */
    static String actionsSearch;

    /** A search with actions not applied automatically (label, restrict and copy a page, secure an issue), run once. */
    static synchronized String searchWithActions() throws Exception {
        // Being synchronized, together with this check, means the search runs once per class run
        // whichever of the three tests using it comes first, so they all see the same instance and
        // its results.
        if (actionsSearch != null) {
            return actionsSearch;
        }
        // The four actions, by their display strings: add label "secret", restrict reading to
        // group devs, copy under page 201 (Home), and set security level 11 (Staff). They are
        // stored but not applied until a test asks for it.
        String instanceId = searchWithActions("acts", "{\"type\":4,\"value\":\"secret\",\"displayString\":\"Label secret\"},"
                + "{\"type\":10,\"value\":\"devs\",\"displayString\":\"Restrict to devs\"},"
                + "{\"type\":7,\"value\":\"201\",\"displayString\":\"Copy under Home\"},"
                + "{\"type\":12,\"value\":\"11\",\"displayString\":\"Restrict to Staff\"}", false);
        // Waits until all four expected results are in (PRJ-1, Runbook, Draft and Plan), so that
        // every user of the search can act on any of them.
        await("results of " + instanceId, 30, () -> results(instanceId),
                s -> s.contains("\"filePath\":\"PRJ/PRJ-1\"") && s.contains("\"filePath\":\"ENG/Home/Runbook\"")
                        && s.contains("\"filePath\":\"ENG/Draft\"") && s.contains("\"filePath\":\"ENG/Plan\""));
        actionsSearch = instanceId;
        return instanceId;
    }

    /** Runs a search of the pages and issues for the regex with the actions and returns its instance id once done. */
    static String searchWithActions(String name, String actions, boolean automatic) throws Exception {
        // Deliberately unbalanced. The string closes the atlassianFilter object after historyDepth
        // and opens commonFilter as its sibling, and the body's final "}" closes the outer object.
        // The body therefore reads {..., "atlassianFilter":{...}, "commonFilter":{...,
        // "actions":[...]}}.
        String filter = "{\"searchConfluence\":true,\"searchConfluencePages\":true,\"searchAllSpaces\":true,"
                + "\"searchJira\":true,\"searchJiraIssues\":true,\"searchAllProjects\":true,\"specificSpaces\":[],"
                + "\"specificProjects\":[],\"specificRepos\":[],\"alertConfig\":{\"type\":0,\"value\":\"\"},"
                + "\"historyType\":0,\"historyDepth\":0},\"commonFilter\":{\"patterns\":[" + regex + "],"
                + "\"allFileExtensions\":true,\"extensions\":[],\"actions\":[" + actions + "],"
                + "\"applyActionsAutomatically\":" + automatic + ",\"applyActionsDeferred\":false}";
        String body = "{\"name\":\"" + name + deviceId.substring(0, 8) + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"atlassianFilter\":" + filter + "}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        String instanceId = run(templateId, name + " run", "MEDIUM");
        awaitState(templateId, instanceId, "numDone");
        return instanceId;
    }

    /** A page restricted by the search itself (applied automatically) is given back its access from the results. */
    @Test
    void aRestrictionMadeByTheSearchIsUndoneFromTheResults() throws Exception {
        // Automatic application restricts every matching page to acc-alice as soon as the search
        // finds it.
        String instanceId = searchWithActions("autoacts",
                "{\"type\":9,\"value\":\"acc-alice\",\"displayString\":\"Restrict to Alice\"}", true);
        // Page 202 (Runbook) is the page whose read restriction is checked on the site.
        String read = "/wiki/rest/api/content/202/restriction/byOperation/read";
        await("the restriction", 60, () -> site(read), s -> s.contains("acc-alice"));
        // Results must be stored before they can be undone, and ENG/Plan is the last page waited
        // for.
        await("results of " + instanceId, 30, () -> results(instanceId), s -> s.contains("\"filePath\":\"ENG/Plan\""));
        String simple = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filepaths\":[\"ENG/Home/Runbook\",\"ENG/Draft\",\"ENG/Plan\"],\"isPerform\":false}";
        assertEquals(200, postJson("/api/actions/performsimple", token, simple).statusCode());
        // Both pages' restrictions are read and joined, so the wait ends only once neither page
        // still lists acc-alice.
        await("the restriction undone", 60, () -> site(read) + site(read.replace("202", "205")), s -> !s.contains("acc-alice"));
    }

    /** A page's label, read restriction and copy and an issue's security level, set from the results and undone. */
    @Test
    void actionsOnAPageAndAnIssueAreDoneAndUndone() throws Exception {
        String instanceId = searchWithActions();
        // The first pass performs the actions and the second undoes them. Each wait compares
        // presence with the flag, so the same checks serve both passes.
        for (boolean perform : new boolean[] {true, false}) {
            String simple = "{\"instanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                    + "\",\"filepaths\":[\"ENG/Home/Runbook\",\"PRJ/PRJ-1\"],\"isPerform\":" + perform + "}";
            HttpResponse<String> r = postJson("/api/actions/performsimple", token, simple);
            assertEquals(200, r.statusCode(), r.body());
            await("the label " + (perform ? "added" : "removed"), 60, () -> site("/wiki/rest/api/content/202/label"),
                    s -> s.contains("secret") == perform);
            await("the restriction", 60, () -> site("/wiki/rest/api/content/202/restriction/byOperation/read"),
                    s -> s.contains("devs") == perform);
            // The security level is read back through the Jira issue's "security" field.
            await("the security level", 60, () -> site("/rest/api/3/issue/PRJ-1?fields=security"),
                    s -> s.contains("Staff") == perform);
            // A performed copy leaves two pages titled Runbook in ENG; after the undo one remains,
            // so "size" goes from 2 to 1.
            await("the copy", 60, () -> site("/wiki/rest/api/content?spaceKey=ENG&title=Runbook"),
                    s -> s.contains("\"size\":" + (perform ? 2 : 1)));
        }
    }

    /** A confirm of a page's match after the page changed finds it gone: resolved. */
    @Test
    void aConfirmFindsTheMatchGoneAfterThePageChanged() throws Exception {
        String instanceId = searchWithActions();
        // The Draft leaf is taken while it still has status 0, before the page is changed.
        JsonObject leaf = QuarantineJobsTest.leaf(QuarantineJobsTest.withStatus(instanceId, 0), "Draft");
        // The new body of page 204 is expected to have no match, so the confirm that follows finds
        // nothing left on the page.
        stub.setBody("204", "the draft is clean now");
        QuarantineJobsTest.confirm(instanceId, leaf);
        // Status 3 is the resolved state this test expects after the confirm.
        QuarantineJobsTest.awaitLeaf(instanceId, 3, "Draft");
    }

    /** A due deferred label (stored as the manager stores an approved one, then the scheduler's run) is performed. */
    @Test
    void aDueDeferredActionIsPerformedOnThePageStillHoldingItsMatch() throws Exception {
        String instanceId = searchWithActions();
        // Takes the stored result for page ENG/Plan from the shared actions search; the deferred
        // action acts on that search's actions.
        SearchResultStored sr = bean(StoredResultStore.class)
                .getResultsForTaskInstanceAndDeviceAndFile(instanceId, deviceId, "ENG/Plan").get(0);
        DeferredHostAndPathActionsCommand com = new DeferredHostAndPathActionsCommand();
        com.setHostAndPath(new WebHostAndPath(sr.getDeviceName(), sr.getFilePath()));
        com.setIsPerform(true);
        com.setUnit(DeferredTimeUnit.MINUTES);
        // The unit and value are set on the command, but the due time actually used is the one
        // passed to DeferredAction below.
        com.setTimeValue(1);
        // The due time is a minute in the past, so the action is already due when the scheduler
        // looks at it.
        bean(DeferredActionStore.class).save(new DeferredAction(sr, Instant.now().minusSeconds(60),
                ActionVerb.PERFORM_DEFERED, "AtlassianJobsTest", com.encodeToString(), "AtlassianJobsTest deferred"));
        // process is invoked through reflection (it is not public) so that the scheduler runs now
        // instead of on its own timetable.
        Method process = DeferredActionScheduler.class.getDeclaredMethod("process");
        process.setAccessible(true);
        process.invoke(bean(DeferredActionScheduler.class));
        await("the deferred label", 60, () -> site("/wiki/rest/api/content/205/label"), s -> s.contains("secret"));
        // The deferred command performs all of the search's actions on the page, not just the
        // label, so the devs restriction must be there too.
        assertTrue(site("/wiki/rest/api/content/205/restriction/byOperation/read").contains("devs"));
    }

    /** The Connect app answers the agent's test with the site's e-mails; a wrong shared secret is refused. */
    @Test
    void aConnectAppTestAnswersAndAWrongSharedSecretIsRefused() throws Exception {
        // Two rounds: the seed's connectAppSecret should succeed, and any other value should be
        // refused.
        for (String pwd : new String[] {"app-secret", "not-the-secret"}) {
            // The body of the create answer is passed back unchanged as the "config" of the test
            // request.
            HttpResponse<String> made = postForm("/api/atlassian/create", token, Map.of("host", host, "pwd", pwd));
            assertEquals(200, made.statusCode(), made.body());
            // The e-mail status is a long poll keyed by the URL-encoded host and answered once the
            // agent has tested the app.
            JsonObject res = JsonParser.parseString(waitFor("/api/atlassian/emailstatus?host="
                    + java.net.URLEncoder.encode(host, "UTF-8"), () -> postForm("/api/atlassian/test", token,
                    Map.of("config", made.body(), "deviceId", deviceId)))).getAsJsonObject();
            if (pwd.equals("app-secret")) {
                assertTrue(res.get("isSuccess").getAsBoolean(), res.toString());
                assertTrue(res.get("emails").toString().contains("bob@x.example"), res.toString());
            } else {
                assertFalse(res.get("isSuccess").getAsBoolean(), res.toString());
                // The failure reason is compared as an exact string, so any change to the message
                // breaks this test.
                assertEquals("Shared Secret is wrong", res.get("failureReason").getAsString());
            }
        }
    }
}
