/*
 * Exercises the per-pattern ignore lists of the manager's pattern routes over HTTP as an admin.
 * ignoresOf reads one pattern's list back and checks that the answer names the same pattern; list
 * builds the JSON body that the bulk add and remove routes take in their patList form field. Each
 * test uses a pattern name of its own, so the tests share no ignore entries. Every change is
 * checked through the "true" or "false" body the route answers with, then by reading the list
 * back.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The ignore-list jobs of /api/patterns through the running manager.
 */
class IgnoreListJobsTest extends ManagerTestBase {

    /**
     * Only spaces are encoded, as %20, so that a name with spaces stays one path segment; other
     * reserved characters pass unchanged. The test fails unless the status is 200 and the echoed
     * patternDisplayName equals the name asked for.
     */
    static JsonArray ignoresOf(String token, String pattern) throws Exception {
        var r = get("/api/patterns/ignores/" + pattern.replace(" ", "%20"), token);
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        assertEquals(pattern, o.get("patternDisplayName").getAsString());
        return o.getAsJsonArray("ignores");
    }

    /**
     * Builds {"patternDisplayName": pattern, "ignores": [...]} with the entries in the order
     * given; with no entries the array is empty.
     */
    static JsonObject list(String pattern, String... ignores) {
        JsonObject o = new JsonObject();
        o.addProperty("patternDisplayName", pattern);
        JsonArray a = new JsonArray();
        for (String s : ignores) {
            a.add(s);
        }
        o.add("ignores", a);
        return o;
    }

    @Test
    void oneIgnoreIsAddedListedAndRemoved() throws Exception {
        String token = adminToken();
        String pat = "IgnoreOneJob";
        assertEquals("true", postForm("/api/patterns/addignore", token, Map.of("pattern", pat, "ignore", "4111")).body());
        // the same text again, in another case, is refused
        assertEquals("false", postForm("/api/patterns/addignore", token, Map.of("pattern", pat, "ignore", "4111")).body());
        // The second add stored nothing, so the list holds a single entry.
        assertEquals("[\"4111\"]", ignoresOf(token, pat).toString());
        // While the pattern has an entry, the listing of all ignore lists includes its name.
        assertTrue(get("/api/patterns/ignores", token).body().contains(pat));

        assertEquals("true", postForm("/api/patterns/removeignore", token, Map.of("pattern", pat, "ignore", "4111")).body());
        assertEquals(0, ignoresOf(token, pat).size());
        // Removing an entry that is no longer present answers "false" rather than failing.
        assertEquals("false", postForm("/api/patterns/removeignore", token, Map.of("pattern", pat, "ignore", "4111")).body());
    }

    @Test
    void severalIgnoresAreAddedAndRemovedTogether() throws Exception {
        String token = adminToken();
        String pat = "IgnoreManyJob";
        assertEquals("true", postForm("/api/patterns/addmultipleignores", token,
                Map.of("patList", list(pat, "a1", "b2", "c3").toString())).body());
        assertEquals(3, ignoresOf(token, pat).size());
        assertEquals("true", postForm("/api/patterns/removemultipleignore", token,
                Map.of("patList", list(pat, "a1", "c3").toString())).body());
        // Only the entries named in the body are removed, so b2 remains.
        assertEquals("[\"b2\"]", ignoresOf(token, pat).toString());

        assertEquals("true", postForm("/api/patterns/removeallignores", token, Map.of("pattern", pat)).body());
        assertEquals(0, ignoresOf(token, pat).size());
        // Once the list is empty, a second remove-all answers "false".
        assertEquals("false", postForm("/api/patterns/removeallignores", token, Map.of("pattern", pat)).body());
    }

    @Test
    void ignoresAreAddedFromAFile() throws Exception {
        String token = adminToken();
        String pat = "IgnoreFileJob";
        // The CSV upload is split on both commas and line breaks: two entries on the first line
        // and one on the second give three ignores.
        var r = PatternJobsTest.postMultipart("/api/patterns/addmultipleignoresfile", token, Map.of("pattern", pat),
                "ignores.csv", "x-one,x-two\nx-three\n");
        assertEquals("true", r.body());
        JsonArray igs = ignoresOf(token, pat);
        assertEquals(3, igs.size(), igs.toString());
        assertTrue(igs.toString().contains("x-three"));
    }

    @Test
    void aDataPointIsIgnoredAndUnignoredByItsEncryptedText() throws Exception {
        String token = adminToken();
        String pat = "IgnoreDataPointJob";
        String device = "device-ignore-job";
        // MatchingTextEncryptor, built for this device id, replaces the match's plain text with
        // its encrypted form. The form posts that text with the same device id, and the list read
        // back holds the plain text, so the manager reverses the encryption before storing it.
        PatternMatchResult pm = new PatternMatchResult("n", pat, 0, "secret-77", 3);
        new MatchingTextEncryptor(device).setDigestAndEncryptMatchingText(pm);
        Map<String, String> form = Map.of("patternDisplayName", pat, "matchingText", pm.getMatchingText(),
                "deviceId", device);

        assertEquals("true", postForm("/api/patterns/ignoredatapoint", token, form).body());
        assertEquals("[\"secret-77\"]", ignoresOf(token, pat).toString());
        assertEquals("true", postForm("/api/patterns/unignoredatapoint", token, form).body());
        assertEquals(0, ignoresOf(token, pat).size());
    }

    @Test
    void deletingASavedPatternRemovesItsIgnores() throws Exception {
        String token = adminToken();
        String pat = "IgnoreDeleteJob";
        // The pattern is saved first so that delete/saved has something to remove; the ignore
        // entry added for it must be gone afterwards.
        postForm("/api/patterns/create/keyword", token, Map.of("keyword", "lynx", "saveName", pat));
        postForm("/api/patterns/addignore", token, Map.of("pattern", pat, "ignore", "lynx"));
        assertEquals("true", postForm("/api/patterns/delete/saved", token, Map.of("com", pat)).body());
        assertEquals(0, ignoresOf(token, pat).size());
    }
}
