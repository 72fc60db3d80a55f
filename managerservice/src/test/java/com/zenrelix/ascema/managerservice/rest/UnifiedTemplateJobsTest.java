/*
 * Drives the unified search template endpoints of a running manager over HTTP and checks what each
 * one answers. All tests but the last log in as administrator. Most add a template, either through
 * add or by posting the template JSON directly, then take its id from the reply with idOf and read
 * the template back by that id. Each test uses its own template name, because adding a name that
 * is already taken fails with 409, as refusesATakenNameWithConflict shows.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Unified search template jobs (/api/unified) through the running manager.
 */
class UnifiedTemplateJobsTest extends ManagerTestBase {

    /**
     * Builds the JSON body of a small template with one include path and one exclude path. One
     * extension is given with a leading dot and one without, so a read-back shows how extensions
     * are normalized.
     */
    static String template(String name) {
        return "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[],\"allFileExtensions\":false,\"extensions\":[\".txt\",\"pdf\"]},"
                + "\"searchFilter\":{\"includePaths\":[\"/data\"],\"excludePaths\":[\"/data/tmp\"]}}";
    }

    /**
     * Returns the value of the last "id" string field in the reply, because the leading .* is
     * greedy: {"id":"a","x":{"id":"b"}} gives b. When there is no such field nothing matches and
     * the whole body comes back unchanged. The dot does not cross line breaks, so the reply must
     * be on one line.
     */
    static String idOf(HttpResponse<String> r) {
        return r.body().replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
    }

    /**
     * Adds a template and fails the test, with the reply body as the message, unless the status is
     * 200. Returns the new template's id.
     */
    static String add(String token, String name) throws Exception {
        HttpResponse<String> r = postJson("/api/unified/template/add", token, template(name));
        assertEquals(200, r.statusCode(), r.body());
        return idOf(r);
    }

    @Test
    void addsATemplateAndReadsItBack() throws Exception {
        String t = adminToken();
        HttpResponse<String> r = postJson("/api/unified/template/add", t, template("utAdd"));
        assertEquals(200, r.statusCode(), r.body());
        String id = idOf(r);
        String got = get("/api/unified/template/" + id, t).body();
        assertTrue(got.contains("\"name\":\"utAdd\""), got);
        // On read-back the extensions lose their leading dot and come sorted, so [".txt","pdf"] is
        // stored as ["pdf","txt"].
        assertTrue(got.contains("\"extensions\":[\"pdf\",\"txt\"]"), got);
        assertTrue(got.contains("\"includePaths\":[\"/data\"]"), got);
        assertTrue(got.contains("\"excludePaths\":[\"/data/tmp\"]"), got);
        // The full template list carries the id, and the ids list carries the name alongside it.
        assertTrue(get("/api/unified/templates", t).body().contains("\"id\":\"" + id + "\""));
        assertTrue(get("/api/unified/templates/ids", t).body().contains("\"name\":\"utAdd\""));
    }

    @Test
    void searchesTheExtensionsOfTheGroupsNamed() throws Exception {
        String t = adminToken();
        // Creates an extension group first. The template below names this group and also one group
        // that does not exist.
        assertEquals("true", postForm("/api/fileexts/create", t,
                Map.of("extension", "{\"name\":\"utGroup\",\"extensions\":[\".docx\",\"xlsx\"]}")).body());
        String body = "{\"name\":\"utGroups\",\"priority\":\"LOW\",\"commonFilter\":{\"allFileExtensions\":false,"
                + "\"extensions\":[\"txt\"],\"fileExtensionGroups\":[\"utGroup\",\"utNoSuchGroup\"]},\"searchFilter\":{}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", t, body);
        assertEquals(200, r.statusCode(), r.body());
        String got = get("/api/unified/template/" + idOf(r), t).body();
        // The group's extensions are merged into the template's own, without dots and sorted, and
        // the unknown group adds nothing: txt plus .docx and xlsx gives docx, txt, xlsx.
        assertTrue(got.contains("\"extensions\":[\"docx\",\"txt\",\"xlsx\"]"), got);
    }

    @Test
    void validatesAndChecksNames() throws Exception {
        String t = adminToken();
        add(t, "utCheck");
        // The valid endpoint judges only the form of a name: a space and a digit pass, angle
        // brackets do not. The check endpoint says whether a template with that name exists.
        assertEquals("true", postForm("/api/unified/valid", t, Map.of("templatename", "utFine 1")).body());
        assertEquals("false", postForm("/api/unified/valid", t, Map.of("templatename", "bad<name>")).body());
        assertEquals("true", postForm("/api/unified/check", t, Map.of("templatename", "utCheck")).body());
        assertEquals("false", postForm("/api/unified/check", t, Map.of("templatename", "utNoSuch")).body());
    }

    @Test
    void renamesATemplate() throws Exception {
        String t = adminToken();
        String id = add(t, "utRename");
        assertEquals("true", postForm("/api/unified/template/rename", t, Map.of("id", id, "name", "utRenamed")).body());
        assertTrue(get("/api/unified/template/" + id, t).body().contains("\"name\":\"utRenamed\""));
        // After a rename the old name is free, so check no longer finds it.
        assertEquals("false", postForm("/api/unified/check", t, Map.of("templatename", "utRename")).body());
    }

    @Test
    void readsStateSummariesOfANeverRunTemplate() throws Exception {
        String t = adminToken();
        String id = add(t, "utSummary");
        // A template that has never run has no states, instances or instance names; each comes
        // back as an empty JSON array. It is still listed in the summaries, with an empty states
        // list.
        assertEquals("[]", get("/api/unified/template/statesummary/" + id, t).body());
        assertTrue(get("/api/unified/template/statesummaries", t).body()
                .contains("{\"states\":[],\"taskId\":\"" + id + "\"}"));
        assertEquals("[]", get("/api/unified/instances/" + id, t).body());
        assertEquals("[]", get("/api/unified/instancenames/" + id, t).body());
    }

    @Test
    void attachesAndDetachesAnActionIgnorePathCollection() throws Exception {
        String t = adminToken();
        String id = add(t, "utIgnore");
        // Saves a path collection so the template can refer to it by name.
        assertEquals(200, postForm("/api/pathcollection/save", t, Map.of("name", "utIgnorePaths",
                "paths", "[{\"host\":\"pc1\",\"path\":\"/data/keep\"}]")).statusCode());
        HttpResponse<String> r = postForm("/api/unified/template/setactionignorename", t,
                Map.of("id", id, "name", "utIgnorePaths"));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(get("/api/unified/template/" + id, t).body().contains("\"actionIgnorePathsName\":\"utIgnorePaths\""));
        // Naming a collection that was never saved is refused with 404.
        assertEquals(404, postForm("/api/unified/template/setactionignorename", t,
                Map.of("id", id, "name", "utNoSuchPaths")).statusCode());
        assertEquals(200, postForm("/api/unified/template/setactionignorename", t, Map.of("id", id, "name", "")).statusCode());
        // a blank name clears the link; it is stored as given
        assertTrue(get("/api/unified/template/" + id, t).body().contains("\"actionIgnorePathsName\":\"\""));
    }

    @Test
    void deletesATemplate() throws Exception {
        String t = adminToken();
        String id = add(t, "utDelete");
        // Deleting answers "true". Reading the deleted template then still answers 200, but with
        // an empty body rather than 404, and its id is gone from the ids list.
        assertEquals("true", send("DELETE", "/api/unified/template/" + id, t, null, null).body());
        HttpResponse<String> after = get("/api/unified/template/" + id, t);
        assertEquals(200, after.statusCode());
        assertEquals("", after.body());
        assertFalse(get("/api/unified/templates/ids", t).body().contains(id));
    }

    @Test
    void refusesATakenNameWithConflict() throws Exception {
        String t = adminToken();
        add(t, "utTaken");
        // A second add under a name already in use is refused with 409 Conflict.
        assertEquals(409, postJson("/api/unified/template/add", t, template("utTaken")).statusCode());
    }

    @Test
    void refusesAnInvalidNameAsNotAcceptable() throws Exception {
        // The same name that the valid endpoint rejects is refused here with 406 Not Acceptable.
        assertEquals(406, postJson("/api/unified/template/add", adminToken(), template("bad<name>")).statusCode());
    }

    @Test
    void refusesACallerWithoutToken() throws Exception {
        // Without a token the add is refused with 403, not 401.
        assertEquals(403, postJson("/api/unified/template/add", null, template("utNoToken")).statusCode());
    }
}
