/*
 * Tests the endpoints that list, replace and revert a saved pattern's context words and
 * classification labels. Each test saves a keyword pattern, then lists its words and expects the
 * default set. It replaces the words, addressing the pattern by display name, and checks the new
 * set both in the answer and in a fresh listing. Finally it reverts and expects the default set
 * again. The helpers wrap each JSON request in a single form field, and collect the answer's words
 * into a set so that order does not matter.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Context words and classification labels of a pattern (list, set, revert) through the running
 * manager.
 */
class PatternWordsJobsTest extends ManagerTestBase {

    /**
     * Collecting into a set makes the comparisons ignore order and duplicates; a missing "words"
     * array throws.
     */
    static Set<String> words(JsonObject o) {
        Set<String> ret = new HashSet<>();
        for (JsonElement e : o.getAsJsonArray("words")) {
            ret.add(e.getAsString());
        }
        return ret;
    }

    /**
     * Works like PatternJobsTest.obj, but sends one form field whose value is a JSON string.
     */
    static JsonObject post(String path, String token, String param, String json) throws Exception {
        var r = postForm(path, token, Map.of(param, json));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * The request names the pattern by display name, not by internal name. With no words it
     * carries an empty array.
     */
    static JsonObject setRequest(String pattern, String... words) {
        JsonObject req = new JsonObject();
        req.addProperty("patternDisplayName", pattern);
        JsonArray a = new JsonArray();
        for (String w : words) {
            a.add(w);
        }
        req.add("words", a);
        return req;
    }

    /**
     * Any non-200 answer fails through PatternJobsTest.obj.
     */
    static JsonObject keywordPattern(String token, String keyword, String name) throws Exception {
        return PatternJobsTest.obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", keyword, "saveName", name)));
    }

    @Test
    void contextWordsAreListedSetAndReverted() throws Exception {
        String token = adminToken();
        JsonObject wp = keywordPattern(token, "otter", "CtxJob");

        // Listing takes the pattern's full JSON, exactly as the create call returned it.
        JsonObject listed = post("/api/patterns/listcontextwords", token, "pattern", wp.toString());
        assertTrue(listed.get("isDefault").getAsBoolean(), listed.toString());

        JsonObject set = post("/api/patterns/setcontextwords", token, "req", setRequest("CtxJob", "river", "swim").toString());
        assertEquals(Set.of("river", "swim"), words(set));
        listed = post("/api/patterns/listcontextwords", token, "pattern", wp.toString());
        assertFalse(listed.get("isDefault").getAsBoolean());
        assertEquals(Set.of("river", "swim"), words(listed));
        // Setting custom words also marks the saved entry with hasCustomContextWords.
        assertTrue(PatternJobsTest.savedPattern(token, "CtxJob").get("hasCustomContextWords").getAsBoolean());

        // Both the revert's own answer and a later listing must report the default set.
        JsonObject reverted = post("/api/patterns/revertcontextwords", token, "pattern", wp.toString());
        assertTrue(reverted.get("isDefault").getAsBoolean());
        listed = post("/api/patterns/listcontextwords", token, "pattern", wp.toString());
        assertTrue(listed.get("isDefault").getAsBoolean());
    }

    @Test
    void classificationLabelsAreListedSetAndReverted() throws Exception {
        String token = adminToken();
        JsonObject wp = keywordPattern(token, "badger", "LabelJob");

        JsonObject listed = post("/api/patterns/listclassificationlabels", token, "pattern", wp.toString());
        assertTrue(listed.get("isDefault").getAsBoolean(), listed.toString());

        // The answer to the set call is not inspected here, but post still requires a 200 status.
        post("/api/patterns/setclassificationlabels", token, "req", setRequest("LabelJob", "LabelJobTag").toString());
        listed = post("/api/patterns/listclassificationlabels", token, "pattern", wp.toString());
        assertFalse(listed.get("isDefault").getAsBoolean());
        assertEquals(Set.of("LabelJobTag"), words(listed));
        // a label set on a pattern is offered among the tags
        assertTrue(get("/api/patterns/tags", token).body().contains("LabelJobTag"));

        JsonObject reverted = post("/api/patterns/revertclassificationlabels", token, "pattern", wp.toString());
        assertTrue(reverted.get("isDefault").getAsBoolean());
        // The revert's answer must no longer contain the custom label.
        assertFalse(words(reverted).contains("LabelJobTag"));
        listed = post("/api/patterns/listclassificationlabels", token, "pattern", wp.toString());
        assertTrue(listed.get("isDefault").getAsBoolean());
    }
}
