/*
 * Exercises the manager's pattern endpoints over HTTP, using the token, GET and POST helpers
 * inherited from ManagerTestBase. Each test creates one kind of pattern from form fields, a JSON
 * string or a multipart file, and checks the kind flags in the returned JSON. Most tests then look
 * the pattern up again by display name in the full list through savedPattern. Patterns saved on
 * the server persist between tests, so each test saves under its own display name and no lookup
 * can pick up another test's pattern. The final tests check the listing endpoints, regex trial
 * runs and the refusal statuses.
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

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The pattern jobs of /api/patterns through the running manager: each kind created and saved,
 * listed, checked, tested and deleted; then the error answers.
 */
class PatternJobsTest extends ManagerTestBase {

    /**
     * The body is passed as the failure message, so a non-200 answer shows the server's text.
     * Parsing throws if the body is not a JSON object.
     */
    static JsonObject obj(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * Fetches the whole list on every call and returns the first entry that is both saved and
     * carries the display name. An unsaved pattern with the same display name is skipped. When
     * nothing matches it returns null, so a caller that reads a field from the result fails with a
     * NullPointerException rather than an assertion message.
     */
    static JsonObject savedPattern(String token, String displayName) throws Exception {
        for (JsonElement e : JsonParser.parseString(get("/api/patterns/all", token).body()).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("isSaved").getAsBoolean() && displayName.equals(o.get("displayName").getAsString())) {
                return o;
            }
        }
        return null;
    }

    /** A multipart/form-data body of text fields and one file. */
    static HttpResponse<String> postMultipart(String path, String token, Map<String, String> fields,
            String fileName, String fileText) throws Exception {
        // The boundary must not occur inside any field value or the file text, or the server would
        // split the body in the wrong place; none of the test values contain it.
        String b = "----patternjobs";
        StringBuilder sb = new StringBuilder();
        // Each field becomes its own part, with CRLF line ends as the multipart format requires.
        // The blank line (two CRLFs) separates the part's headers from its value.
        for (Map.Entry<String, String> f : fields.entrySet()) {
            sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f.getKey())
                    .append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
        }
        // There is exactly one file part, and it is always sent under the form name "file".
        sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileText).append("\r\n");
        // The closing delimiter is the boundary followed by "--", which ends the body.
        sb.append("--").append(b).append("--\r\n");
        // The content type carries the boundary so that the server can find the parts.
        return send("POST", path, token, "multipart/form-data; boundary=" + b, sb.toString());
    }

    @Test
    void keywordPatternIsSavedListedFoundAndDeleted() throws Exception {
        String token = adminToken();
        // A non-empty saveName makes the pattern saved, and it is placed in the "Saved" group.
        JsonObject wp = obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "zebra", "saveName", "KwJob")));
        assertTrue(wp.get("isKeyword").getAsBoolean());
        assertTrue(wp.get("isSaved").getAsBoolean());
        assertEquals("Saved", wp.get("group").getAsString());

        // Existence and deletion answer with plain text "true" or "false", and take the display
        // name in the "com" field.
        assertEquals("true", postForm("/api/patterns/exists/saved", token, Map.of("com", "KwJob")).body());
        // The internal name returned at creation must equal the one stored, which shows the listed
        // entry is the pattern just created.
        assertEquals(wp.get("name").getAsString(), savedPattern(token, "KwJob").get("name").getAsString());

        // After the delete reports true, the existence check turns false.
        assertEquals("true", postForm("/api/patterns/delete/saved", token, Map.of("com", "KwJob")).body());
        assertEquals("false", postForm("/api/patterns/exists/saved", token, Map.of("com", "KwJob")).body());
    }

    @Test
    void unsavedKeywordPatternIsNotStored() throws Exception {
        String token = adminToken();
        // An empty saveName leaves the pattern unsaved, yet its generated name still contains the
        // keyword.
        JsonObject wp = obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "giraffe", "saveName", "")));
        assertFalse(wp.get("isSaved").getAsBoolean());
        assertTrue(wp.get("name").getAsString().contains("giraffe"), wp.toString());
    }

    @Test
    void metadataPatternIsSaved() throws Exception {
        String token = adminToken();
        JsonObject wp = obj(postForm("/api/patterns/create/metadata", token,
                Map.of("key", "Author", "value", "Smith", "saveName", "MetaJob")));
        assertTrue(wp.get("isMetadata").getAsBoolean());
        assertTrue(savedPattern(token, "MetaJob").get("isMetadata").getAsBoolean());
    }

    @Test
    void mipLabelPatternIsSaved() throws Exception {
        String token = adminToken();
        // This kind takes the whole request as JSON in "com", with the save flag inside it and
        // each label given by its properties id and name.
        JsonObject wp = obj(postForm("/api/patterns/create/mipslabel", token, Map.of("com",
                "{\"displayName\":\"MipJob\",\"save\":true,\"labels\":[{\"properties\":"
                + "{\"id\":\"11-22\",\"name\":\"Secret\"}}]}")));
        assertTrue(wp.get("isMipsLabel").getAsBoolean());
        assertEquals("MipJob", wp.get("displayName").getAsString());
        assertTrue(savedPattern(token, "MipJob").get("isMipsLabel").getAsBoolean());
    }

    @Test
    void specificEmailsPatternIsSaved() throws Exception {
        String token = adminToken();
        // Only the sender list has an address; the recipient lists are sent empty.
        JsonObject wp = obj(postForm("/api/patterns/create/specificemails", token, Map.of("com",
                "{\"displayName\":\"MailJob\",\"save\":true,\"from\":[\"boss@example.com\"],"
                + "\"to\":[],\"cc\":[],\"bcc\":[]}")));
        assertTrue(wp.get("isSpecificEmails").getAsBoolean());
        assertTrue(savedPattern(token, "MailJob").get("isSpecificEmails").getAsBoolean());
    }

    @Test
    void fileNamePatternIsSaved() throws Exception {
        String token = adminToken();
        JsonObject wp = obj(postForm("/api/patterns/create/filenamepattern", token,
                Map.of("glob", "*.secret", "saveName", "GlobJob")));
        assertTrue(wp.get("isFileName").getAsBoolean());
        assertTrue(savedPattern(token, "GlobJob").get("isFileName").getAsBoolean());
    }

    @Test
    void keywordListPatternIsSavedFromAFileAndListsItsWords() throws Exception {
        String token = adminToken();
        // Field names here are lowercase ("displayname"), unlike the other kinds. The file mixes
        // comma and newline separators.
        JsonObject wp = obj(postMultipart("/api/patterns/create/keywordlist", token,
                Map.of("displayname", "ListJob", "save", "true"), "words.csv", "alpha,beta\ngamma\n"));
        assertTrue(wp.get("isKeywordList").getAsBoolean());
        JsonObject saved = savedPattern(token, "ListJob");
        assertTrue(saved.get("isKeywordList").getAsBoolean());

        // The saved entry's full JSON is sent back as "pattern". The check below needs all three
        // words, so both separators must have split the file text.
        String words = postForm("/api/patterns/keywordlisttwords", token, Map.of("pattern", saved.toString())).body();
        assertTrue(words.contains("alpha") && words.contains("beta") && words.contains("gamma"), words);
    }

    @Test
    void passwordPatternIsSaved() throws Exception {
        String token = adminToken();
        // The save flag is its own form field, while the display name and the rules sit inside the
        // "config" JSON.
        JsonObject wp = obj(postForm("/api/patterns/create/password", token, Map.of("save", "true", "config",
                "{\"displayName\":\"PwJob\",\"minChars\":8,\"mustHaveUppercase\":true,"
                + "\"mustHaveLowercase\":true,\"mustHaveDigit\":true,\"mustHaveAnyPunctuation\":false,"
                + "\"specificPunctuation\":\"\"}")));
        assertTrue(wp.get("isPassword").getAsBoolean());
        assertTrue(savedPattern(token, "PwJob").get("isPassword").getAsBoolean());
    }

    @Test
    void regexPatternsComeBackInTheModeTheyWereSavedIn() throws Exception {
        String token = adminToken();
        // The same create call makes a per-token pattern (bytoken true) and a full-text one
        // (bytoken false). Each is then found by its own display name with the name it was given
        // at creation.
        JsonObject perToken = obj(postForm("/api/patterns/create/regex", token,
                Map.of("name", "RxTokJob", "regex", "AB[0-9]{4}", "bytoken", "true", "save", "true")));
        assertTrue(perToken.get("isRegex").getAsBoolean());
        JsonObject fullText = obj(postForm("/api/patterns/create/regex", token,
                Map.of("name", "RxFullJob", "regex", "AB\\s[0-9]{4}", "bytoken", "false", "save", "true")));

        assertEquals(perToken.get("name").getAsString(), savedPattern(token, "RxTokJob").get("name").getAsString());
        assertEquals(fullText.get("name").getAsString(), savedPattern(token, "RxFullJob").get("name").getAsString());
    }

    @Test
    void testRegexAnswersWithWhatTheMatcherFound() throws Exception {
        String token = adminToken();
        // Per token, "AB[0-9]{4}" matches AB1234 and AB5678; AB99 has only two digits and fails,
        // so 2 matches are expected.
        JsonObject res = obj(postForm("/api/patterns/create/testregex", token,
                Map.of("bytoken", "true", "regex", "AB[0-9]{4}", "testdata", "codes AB1234 and AB99 and AB5678")));
        assertFalse(res.get("isError").getAsBoolean(), res.toString());
        assertEquals(2, res.getAsJsonArray("matches").size(), res.toString());

        // In full-text mode "AB\s[0-9]{4}" can span the space, so "AB 1234" is the one match.
        JsonObject full = obj(postForm("/api/patterns/create/testregex", token,
                Map.of("bytoken", "false", "regex", "AB\\s[0-9]{4}", "testdata", "codes AB 1234 here")));
        assertEquals(1, full.getAsJsonArray("matches").size(), full.toString());
    }

    @Test
    void similarFilePatternIsSavedFromAFile() throws Exception {
        String token = adminToken();
        // The sentence is repeated eight times, which makes the uploaded report a few hundred
        // words long.
        String text = "The quarterly report for the northern region shows revenue growth across all product "
                + "lines, with particular strength in industrial sensors and maintenance contracts. ".repeat(8);
        JsonObject wp = obj(postMultipart("/api/patterns/create/similar", token,
                Map.of("save", "true", "name", "SimJob"), "report.txt", text));
        assertTrue(wp.get("isSimilar").getAsBoolean(), wp.toString());
        assertTrue(savedPattern(token, "SimJob").get("isSimilar").getAsBoolean());
    }

    @Test
    void compoundPatternsOfEachOperatorAreMade() throws Exception {
        String token = adminToken();
        // Two unsaved keyword patterns supply the internal names used as the compound's operands.
        String lhs = obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "apple", "saveName", ""))).get("name").getAsString();
        String rhs = obj(postForm("/api/patterns/create/keyword", token,
                Map.of("keyword", "pear", "saveName", ""))).get("name").getAsString();
        // Each of the five operator strings is tried with the same operands. The distance of 5 is
        // sent with every one, and since savePattern is false, none may come back saved.
        for (String type : new String[]{"And", "And Not", "Or", "Not", "Near"}) {
            JsonObject com = new JsonObject();
            com.addProperty("type", type);
            com.addProperty("lhs", lhs);
            com.addProperty("rhs", rhs);
            com.addProperty("distance", 5);
            com.addProperty("displayName", "");
            com.addProperty("savePattern", false);
            JsonObject wp = obj(postForm("/api/patterns/create/compound", token, Map.of("com", com.toString())));
            assertFalse(wp.get("isSaved").getAsBoolean(), type);
        }

        // This request omits distance and saves under CompJob. The pattern must then show in both
        // the full list and the compound list.
        JsonObject com = new JsonObject();
        com.addProperty("type", "And");
        com.addProperty("lhs", lhs);
        com.addProperty("rhs", rhs);
        com.addProperty("displayName", "CompJob");
        com.addProperty("savePattern", true);
        JsonObject wp = obj(postForm("/api/patterns/create/compound", token, Map.of("com", com.toString())));
        assertEquals("CompJob", wp.get("displayName").getAsString());
        assertTrue(savedPattern(token, "CompJob").get("isSaved").getAsBoolean());
        assertTrue(get("/api/patterns/allcompound", token).body().contains("CompJob"));

        // the name is taken: 409
        assertEquals(409, postForm("/api/patterns/create/compound", token, Map.of("com", com.toString())).statusCode());
    }

    @Test
    void patternsAreListedByGroupAndTag() throws Exception {
        String token = adminToken();
        // The full list must hold more than ten patterns. Groups and tags only need to be
        // non-empty, and for confidence levels only the status is checked.
        JsonArray all = JsonParser.parseString(get("/api/patterns/all", token).body()).getAsJsonArray();
        assertTrue(all.size() > 10);
        JsonArray groups = JsonParser.parseString(get("/api/patterns/groups", token).body()).getAsJsonArray();
        assertFalse(groups.isEmpty(), groups.toString());
        JsonArray tags = JsonParser.parseString(get("/api/patterns/tags", token).body()).getAsJsonArray();
        assertFalse(tags.isEmpty(), tags.toString());
        assertEquals(200, get("/api/patterns/confidencelevels", token).statusCode());
    }

    @Test
    void aRegexThatDoesNotCompileIsRefused() throws Exception {
        String token = adminToken();
        // The unclosed bracket in "AB[0-9" makes the create fail with 422, and nothing is saved
        // under BadRx.
        assertEquals(422, postForm("/api/patterns/create/regex", token,
                Map.of("name", "BadRx", "regex", "AB[0-9", "bytoken", "false", "save", "true")).statusCode());
        assertEquals("false", postForm("/api/patterns/exists/saved", token, Map.of("com", "BadRx")).body());

        // A trial run of a regex that does not compile still answers 200, reporting the failure
        // through isError.
        JsonObject res = obj(postForm("/api/patterns/create/testregex", token,
                Map.of("bytoken", "false", "regex", "AB[0-9", "testdata", "AB1")));
        assertTrue(res.get("isError").getAsBoolean(), res.toString());

        // In per-token mode, a regex containing \s is reported as an error whose message mentions
        // whitespace.
        JsonObject perToken = obj(postForm("/api/patterns/create/testregex", token,
                Map.of("bytoken", "true", "regex", "AB\\s1", "testdata", "AB 1")));
        assertTrue(perToken.get("errorMsg").getAsString().contains("whitespace"), perToken.toString());
    }

    @Test
    void aCompoundOfAnUnknownPatternIsRefused() throws Exception {
        // Operands naming no known pattern make the compound create fail with 422.
        String token = adminToken();
        JsonObject com = new JsonObject();
        com.addProperty("type", "Or");
        com.addProperty("lhs", "no such pattern");
        com.addProperty("rhs", "nor this");
        com.addProperty("displayName", "");
        com.addProperty("savePattern", false);
        assertEquals(422, postForm("/api/patterns/create/compound", token, Map.of("com", com.toString())).statusCode());
    }
}
