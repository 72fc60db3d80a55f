package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The file-extension group jobs of /api/fileexts through the running manager.
 */
class FileExtensionJobsTest extends ManagerTestBase {

    static String group(String name, String... exts) {
        return "{\"name\":\"" + name + "\",\"extensions\":[\"" + String.join("\",\"", exts) + "\"]}";
    }

    @Test
    void aGroupIsCreatedReadUpdatedListedAndDeleted() throws Exception {
        String token = adminToken();
        String name = "ExtJobGroup";
        var created = postForm("/api/fileexts/create", token, Map.of("extension", group(name, "txt", "doc", "txt")));
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("true", created.body());
        assertEquals("true", get("/api/fileexts/exists/" + name, token).body());

        var got = get("/api/fileexts/get/" + name, token);
        assertEquals(200, got.statusCode());
        assertEquals("[\"doc\",\"txt\"]",
                JsonParser.parseString(got.body()).getAsJsonObject().getAsJsonArray("extensions").toString());

        assertEquals("true", postForm("/api/fileexts/update", token, Map.of("extension", group(name, "pdf"))).body());
        assertEquals("[\"pdf\"]", JsonParser.parseString(get("/api/fileexts/get/" + name, token).body())
                .getAsJsonObject().getAsJsonArray("extensions").toString());

        boolean listed = false;
        for (JsonElement e : JsonParser.parseString(get("/api/fileexts/all", token).body()).getAsJsonArray()) {
            listed |= name.equals(e.getAsJsonObject().get("name").getAsString());
        }
        assertTrue(listed);

        assertEquals("true", postForm("/api/fileexts/delete", token, Map.of("extension", group(name, "pdf"))).body());
        assertEquals("false", get("/api/fileexts/exists/" + name, token).body());
        assertEquals(404, get("/api/fileexts/get/" + name, token).statusCode());
    }

    @Test
    void builtInGroupsAreThere() throws Exception {
        String token = adminToken();
        assertTrue(JsonParser.parseString(get("/api/fileexts/all", token).body()).getAsJsonArray().size() > 0);
    }

    @Test
    void aNameTakenTwiceIsRefused() throws Exception {
        String token = adminToken();
        String name = "ExtJobTwice";
        assertEquals(200, postForm("/api/fileexts/create", token, Map.of("extension", group(name, "xls"))).statusCode());
        var again = postForm("/api/fileexts/create", token, Map.of("extension", group(name, "csv")));
        assertEquals(409, again.statusCode());
        assertEquals("false", again.body());
        // the first group is kept as it was
        assertTrue(get("/api/fileexts/get/" + name, token).body().contains("xls"));
    }
}
