/*
 * Exercises the path-collection REST endpoints against the running manager with an admin token.
 * The tests save a collection, list it, replace it and delete it, then check path containment and
 * insertion on a list sent in the request, and show that an empty name is not saved. Results are
 * checked by reading back the JSON the manager returns, with byName as the lookup.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The path-collection jobs of /api/pathcollection through the running manager.
 */
class PathCollectionJobsTest extends ManagerTestBase {

    /**
     * After Java unescaping the JSON holds C:\\data\\sub and C:\\data, which parse to single
     * backslashes; pc2's path is on another host and is kept.
     */
    static final String PATHS = "[{\"host\":\"pc1\",\"path\":\"C:\\\\data\\\\sub\"},"
            + "{\"host\":\"pc1\",\"path\":\"C:\\\\data\"},{\"host\":\"pc2\",\"path\":\"/srv/share\"}]";

    /**
     * Any status other than 200 gives null, which the delete check uses to show the collection is
     * gone.
     */
    static JsonObject byName(String token, String name) throws Exception {
        var r = postForm("/api/pathcollection/getbyname", token, Map.of("name", name));
        return r.statusCode() == 200 ? JsonParser.parseString(r.body()).getAsJsonObject() : null;
    }

    @Test
    void aCollectionIsCreatedListedUpdatedAndDeleted() throws Exception {
        String token = adminToken();
        String name = "PathJobList";
        var saved = postForm("/api/pathcollection/save", token, Map.of("name", name, "paths", PATHS));
        assertEquals(200, saved.statusCode(), saved.body());
        JsonObject pc = JsonParser.parseString(saved.body()).getAsJsonObject();
        assertEquals(name, pc.get("displayName").getAsString());
        assertEquals(ADMIN, pc.get("createdBy").getAsString());
        assertFalse(pc.get("inUse").getAsBoolean());
        // C:\data covers C:\data\sub, so only two paths are kept
        assertEquals(2, pc.getAsJsonArray("paths").size(), pc.toString());

        assertEquals("true", postForm("/api/pathcollection/exists", token, Map.of("name", name)).body());
        boolean listed = false;
        for (JsonElement e : JsonParser.parseString(get("/api/pathcollection/getall", token).body()).getAsJsonArray()) {
            listed |= name.equals(e.getAsJsonObject().get("displayName").getAsString());
        }
        assertTrue(listed);

        // Saving under an existing name replaces the paths and does not add to them, so only the
        // pc3 entry remains.
        var updated = postForm("/api/pathcollection/save", token,
                Map.of("name", name, "paths", "[{\"host\":\"pc3\",\"path\":\"/home\"}]"));
        assertEquals(200, updated.statusCode(), updated.body());
        JsonArray paths = byName(token, name).getAsJsonArray("paths");
        assertEquals(1, paths.size(), paths.toString());
        assertTrue(paths.toString().contains("pc3"));

        assertEquals("true", postForm("/api/pathcollection/delete", token, Map.of("name", name)).body());
        assertEquals("false", postForm("/api/pathcollection/exists", token, Map.of("name", name)).body());
        assertEquals(null, byName(token, name));
    }

    @Test
    void containmentIsWorkedOutForAPathList() throws Exception {
        String token = adminToken();
        String list = "[{\"host\":\"pc1\",\"path\":\"/data\"}]";
        // Containment needs the same host, so pc1 /data/x is inside pc1 /data while pc2 /data/x is
        // not.
        assertEquals("true", postForm("/api/pathcollection/iscontained", token,
                Map.of("path", "{\"host\":\"pc1\",\"path\":\"/data/x\"}", "paths", list)).body());
        assertEquals("false", postForm("/api/pathcollection/iscontained", token,
                Map.of("path", "{\"host\":\"pc2\",\"path\":\"/data/x\"}", "paths", list)).body());
        // Inserting pc1 / covers the existing pc1 /data, so the list stays at one entry instead of
        // growing to two.
        var inserted = postForm("/api/pathcollection/insertpath", token,
                Map.of("path", "{\"host\":\"pc1\",\"path\":\"/\"}", "paths", list));
        assertEquals(200, inserted.statusCode(), inserted.body());
        assertEquals(1, JsonParser.parseString(inserted.body()).getAsJsonArray().size(), inserted.body());
    }

    @Test
    void aCollectionWithoutANameIsNotSaved() throws Exception {
        String token = adminToken();
        var r = postForm("/api/pathcollection/save", token, Map.of("name", "", "paths", PATHS));
        // A save with an empty name returns an empty body rather than a saved collection.
        assertTrue(r.body().isEmpty(), r.body());
    }
}
