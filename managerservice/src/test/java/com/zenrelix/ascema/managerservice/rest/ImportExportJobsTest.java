/*
 * Round-trips a unified template and a file extension group through the settings export and import
 * routes. exportOf picks the named items out of the available-export listing and posts them as the
 * selection. The test uploads that export to convertImport, which must answer with the same JSON,
 * and then posts the result to selectedimport, which stores copies under suffixed names. The
 * copies are compared with the originals field by field, through the export listing and the
 * unified template routes.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrelix.ascema.managerservice.ManagerTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Configuration export and import (/api/admin/settings/availableexport, selectedexport,
 * convertImport, selectedimport): what is imported equals what was exported.
 */
class ImportExportJobsTest extends ManagerTestBase {

    /**
     * Reuses the settings route prefix from SettingsJobsTest, so both classes call the same base
     * path.
     */
    private static final String S = SettingsJobsTest.S;

    /**
     * A linear scan by displayName in which the first match wins; null is returned when no item
     * has that name.
     */
    private static JsonObject find(JsonArray items, String displayName) {
        for (JsonElement e : items) {
            if (displayName.equals(e.getAsJsonObject().get("displayName").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Exports the template and the extension group named, as the UI's selection would. */
    private static String exportOf(String token, String template, String extGroup) throws Exception {
        // The listing has a "search" array and an "extensions" array; one entry is copied from
        // each into a selection of the same shape.
        JsonObject all = JsonParser.parseString(get(S + "/availableexport", token).body()).getAsJsonObject();
        JsonObject selected = new JsonObject();
        JsonArray search = new JsonArray();
        search.add(find(all.getAsJsonArray("search"), template));
        selected.add("search", search);
        JsonArray exts = new JsonArray();
        exts.add(find(all.getAsJsonArray("extensions"), extGroup));
        selected.add("extensions", exts);
        HttpResponse<String> r = postForm(S + "/selectedexport", token, Map.of("selected", selected.toString()));
        assertEquals(200, r.statusCode(), r.body());
        // The answer must carry a Content-Disposition header that starts with this prefix; if the
        // header is missing, the empty default fails the check.
        assertTrue(r.headers().firstValue("Content-Disposition").orElse("").startsWith("DataDiscoveryTaskExport_administrator_"));
        return r.body();
    }

    @Test
    void exportsAndImportsATemplateAndAnExtensionGroup() throws Exception {
        String t = adminToken();
        // The original template's id is kept so that its filters can be read back later and
        // compared with the copy's.
        String id = UnifiedTemplateJobsTest.add(t, "ieTemplate");
        assertEquals("true", postForm("/api/fileexts/create", t,
                Map.of("extension", "{\"name\":\"ieGroup\",\"extensions\":[\"docx\",\"xlsx\"]}")).body());

        String exported = exportOf(t, "ieTemplate", "ieGroup");
        JsonObject exp = JsonParser.parseString(exported).getAsJsonObject();
        assertEquals(1, exp.getAsJsonArray("search").size());
        assertEquals(1, exp.getAsJsonArray("extensions").size());

        HttpResponse<String> converted = SettingsJobsTest.multipart(S + "/convertImport", t, "file", "export.json", exported);
        assertEquals(200, converted.statusCode(), converted.body());
        // Parsed trees are compared, so a difference only in formatting would still pass.
        assertEquals(exp, JsonParser.parseString(converted.body()));

        HttpResponse<String> imported = postForm(S + "/selectedimport", t, Map.of("selected", converted.body()));
        assertEquals(200, imported.statusCode(), imported.body());
        JsonObject imp = JsonParser.parseString(imported.body()).getAsJsonObject();
        // The originals still exist, so the imported copies are stored under suffixed names
        // instead of replacing them: _1 for the template and _2 for the group.
        assertEquals("ieTemplate_1", imp.getAsJsonArray("search").get(0).getAsJsonObject().get("displayName").getAsString());
        assertEquals("ieGroup_2", imp.getAsJsonArray("extensions").get(0).getAsJsonObject().get("displayName").getAsString());

        // The imported copies hold what was exported: the same search command and extensions.
        JsonObject again = JsonParser.parseString(get(S + "/availableexport", t).body()).getAsJsonObject();
        JsonObject original = find(again.getAsJsonArray("search"), "ieTemplate");
        JsonObject copy = find(again.getAsJsonArray("search"), "ieTemplate_1");
        // (the command bytes are not compared: Java serialisation of the pattern set records the
        // set's capacity, which differs once the command has been read back)
        assertEquals(original.get("commandType"), copy.get("commandType"));
        assertEquals(original.get("priority"), copy.get("priority"));
        assertEquals(find(again.getAsJsonArray("extensions"), "ieGroup").get("extensions"),
                find(again.getAsJsonArray("extensions"), "ieGroup_2").get("extensions"));
        // The original template is read by its id. The copy's id is taken from the id listing by
        // name, and the two templates' common and search filters must be equal.
        String copyTemplate = get("/api/unified/template/" + id, t).body();
        String copyId = null;
        // The last listing entry named ieTemplate_1 supplies the copy's id.
        for (JsonElement e : JsonParser.parseString(get("/api/unified/templates/ids", t).body()).getAsJsonArray()) {
            if ("ieTemplate_1".equals(e.getAsJsonObject().get("name").getAsString())) {
                copyId = e.getAsJsonObject().get("id").getAsString();
            }
        }
        String copyRead = get("/api/unified/template/" + copyId, t).body();
        assertEquals(JsonParser.parseString(copyTemplate).getAsJsonObject().get("commonFilter"),
                JsonParser.parseString(copyRead).getAsJsonObject().get("commonFilter"));
        assertEquals(JsonParser.parseString(copyTemplate).getAsJsonObject().get("searchFilter"),
                JsonParser.parseString(copyRead).getAsJsonObject().get("searchFilter"));
    }

    @Test
    void refusesAnUploadThatIsNotAnExport() throws Exception {
        // A body that is not an export is answered with 422.
        HttpResponse<String> r = SettingsJobsTest.multipart(S + "/convertImport", adminToken(), "file", "x.json", "not json");
        assertEquals(422, r.statusCode(), r.body());
    }
}
