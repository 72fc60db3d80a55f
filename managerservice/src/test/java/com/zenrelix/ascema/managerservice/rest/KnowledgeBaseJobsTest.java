/*
 * Drives a knowledge base end to end through a running manager and agent; AgentTestBase supplies
 * token, deviceId and the request helpers. A template over a temporary folder is added and a run
 * on the one agent device is started, then the lookup route is polled until the embedded passages
 * come back as answers. Later lookups are narrowed by modification date. Deleting the template
 * must remove its nodes and indexes from the embedded graph database. Lookups on a template
 * without a run, or on an unknown name, come back empty.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.knowledgebase.neo4j.Neo4jInstance;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The knowledge base through the running manager and agent: a knowledge base search run sends the
 * text of a folder's files to the manager, which embeds it into the template's store, where a
 * natural language lookup finds the passage about the question's subject.
 */
class KnowledgeBaseJobsTest extends AgentTestBase {

    /**
     * The folder path goes through JsonPrimitive, so backslashes and quotes in it are escaped. The
     * template sets no patterns and allows all file extensions. The id in the add route's answer
     * is returned.
     */
    static String addKnowledgeBase(String name, Path folder) throws Exception {
        String body = "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":{\"includePaths\":[" + new JsonPrimitive(folder.toString())
                + "],\"excludePaths\":[]}}";
        HttpResponse<String> r = postJson("/api/knowledgebase/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
    }

    /** The lookup's answers, best first; dateFilters is a JSON object or null. */
    static JsonArray lookup(String name, String question, String dateFilters) throws Exception {
        // The name and question are spliced in without escaping, so they must not contain quotes.
        // dateFilters is inserted raw, so a Java null becomes JSON null. numResults is fixed at 3.
        HttpResponse<String> r = postJson("/api/knowledgebase/lookup", token, "{\"taskName\":\"" + name
                + "\",\"query\":\"" + question + "\",\"numResults\":3,\"dateFilters\":" + dateFilters + "}");
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    /**
     * An empty string stands for no answer, so endsWith checks on it fail instead of throwing.
     */
    static String firstFile(JsonArray answers) {
        return answers.isEmpty() ? ""
                : answers.get(0).getAsJsonObject().getAsJsonObject("metadata").get("file_path").getAsString();
    }

    /**
     * Matches on the end of the path, so the temporary folder's name does not affect the result.
     */
    static boolean names(JsonArray answers, String file) {
        for (JsonElement e : answers) {
            if (e.getAsJsonObject().getAsJsonObject("metadata").get("file_path").getAsString().endsWith(file)) {
                return true;
            }
        }
        return false;
    }

    /** How many nodes and indexes of the template's store the manager's embedded database holds. */
    static long storeSize(String templateId) {
        // The store is keyed by the template id with its hyphens removed: this is the node label
        // and a substring of each index name. For example, an id "ab-cd" is counted under label
        // `abcd`. The node count and the index count come from two separate transactions and are
        // added together.
        String name = templateId.replace("-", "");
        return Neo4jInstance.getInstance(WorkingFolder.getChatFolder()).getGraphDb().executeTransactionally(
                "MATCH (n:`" + name + "`) RETURN count(n) AS c", Map.of(), r -> (Long) r.next().get("c"))
                + Neo4jInstance.getInstance(WorkingFolder.getChatFolder()).getGraphDb().executeTransactionally(
                        "SHOW INDEXES YIELD name WHERE name CONTAINS $n RETURN count(*) AS c", Map.of("n", name),
                        r -> (Long) r.next().get("c"));
    }

    @Test
    void aRunsFilesAreLookedUpByMeaningWithinTheDatesAndDeletingTheTemplateDeletesItsStore() throws Exception {
        Path dir = Files.createTempDirectory("agkbase");
        Path volcano = dir.resolve("volcano.txt");
        write(volcano, "Volcanoes erupt when molten magma from deep inside the mantle rises through cracks in the"
                + " crust. Lava flows down the mountain and clouds of ash fill the sky.");
        // The volcano file's modification time is set back, so the date-filtered lookups below can
        // include or exclude it.
        Files.setLastModifiedTime(volcano, FileTime.from(Instant.parse("2015-03-01T12:00:00Z")));
        docx(dir.resolve("baking.docx"), "To bake sourdough bread, mix flour, water and salt with a starter,"
                + " knead the dough, let it rise overnight and bake the loaf in a hot oven.");
        write(dir.resolve("football.txt"), "The football team scored a late goal and won the cup final; the fans"
                + " celebrated in the stadium.");
        String templateId = addKnowledgeBase("agKnowledge", dir);

        // The run targets only this agent's device, and overrideQuietTime is set so that quiet
        // time does not hold it back.
        HttpResponse<String> r = postJson("/api/knowledgebase/run", token, "{\"templateId\":\"" + templateId
                + "\",\"name\":\"agKnowledgeRun\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());

        String volcanoQuestion = "Why does a volcano erupt?";
        // Polled because the agent's files are read and embedded after the run route has answered.
        // The best answer must come from volcano.txt.
        await("the volcano passage", 180, () -> firstFile(lookup("agKnowledge", volcanoQuestion, null)),
                f -> f.endsWith("volcano.txt"));
        await("the baking passage", 60, () -> firstFile(lookup("agKnowledge", "How do I make bread?", null)),
                f -> f.endsWith("baking.docx"));
        assertTrue(firstFile(lookup("agKnowledge", "Who won the match?", null)).endsWith("football.txt"));

        // the volcano file was last changed in 2015: a lookup of what changed from 2020 on leaves it out
        JsonArray recent = lookup("agKnowledge", volcanoQuestion, "{\"startModifyDate\":\"2020-01-01\"}");
        assertFalse(names(recent, "volcano.txt"), recent.toString());
        JsonArray old = lookup("agKnowledge", volcanoQuestion, "{\"endModifyDate\":\"2016-12-31\"}");
        assertTrue(firstFile(old).endsWith("volcano.txt"), old.toString());

        // Before the delete the store holds nodes or indexes. After it, both counts are zero and a
        // lookup finds nothing.
        assertTrue(storeSize(templateId) > 0);
        assertEquals("true", send("DELETE", "/api/knowledgebase/template/" + templateId, token, null, null).body());
        assertEquals(0, storeSize(templateId));
        assertEquals(0, lookup("agKnowledge", volcanoQuestion, null).size());
    }

    @Test
    void aLookupOnATemplateWithNoFinishedRunOrNoTemplateFindsNothing() throws Exception {
        // An empty folder with no run, and a name with no template at all, both answer 200 with an
        // empty list.
        addKnowledgeBase("agKnowledgeNoRun", Files.createTempDirectory("agkbempty"));
        assertEquals(0, lookup("agKnowledgeNoRun", "Why does a volcano erupt?", null).size());
        assertEquals(0, lookup("agKnowledgeNobody", "Why does a volcano erupt?", null).size());
    }
}
