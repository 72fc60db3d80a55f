/*
 * Runs file retrieval end to end through the manager and a running agent. A template is built over
 * a temporary folder, run on the agent's device, and polled until the matching files appear in its
 * repository folder. retrieve() fills each folder with a regex hit, a keyword hit in a .docx and a
 * file that matches nothing. The tests check copied bytes against the source, and cover listing,
 * zip download with and without a password, sub-searches, sub-repositories, and the rules for
 * names, duplicate content, serving and deletion. The patterns, token, device id and the write,
 * await and HTTP helpers come from AgentTestBase, and each test uses its own temporary folders and
 * names.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * File retrieval through the running manager and agent: a retrieval run copies the matching files
 * into the manager's data repository, which can be listed, zipped and sub-searched on the manager.
 */
class RetrievalJobsTest extends AgentTestBase {

    /** Creates a retrieval template over the folder, collecting into dataFolder, and returns its id. */
    static String addRetrieval(String name, Path folder, Path dataFolder, JsonObject... patterns) throws Exception {
        // Patterns go into the array in the order given. None at all gives an empty array.
        JsonArray ps = new JsonArray();
        for (JsonObject p : patterns) {
            ps.add(p);
        }
        // Paths go through JsonPrimitive so separators and quotes are JSON-escaped, while the name
        // is inserted as is. baseDataFolder is the repository the matching files are copied into.
        String body = "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"baseDataFolder\":" + new JsonPrimitive(dataFolder.toString()) + ","
                + "\"commonFilter\":{\"patterns\":" + ps + ",\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":{\"includePaths\":[" + new JsonPrimitive(folder.toString())
                + "],\"excludePaths\":[]}}";
        HttpResponse<String> r = postJson("/api/retrieval/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
    }

    /**
     * Runs the template on the agent's device only, with quiet time overridden, and returns the
     * run's instance id.
     */
    static String runRetrieval(String templateId, String name) throws Exception {
        HttpResponse<String> r = postJson("/api/retrieval/run", token, "{\"templateId\":\"" + templateId
                + "\",\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,"
                + "\"deviceIds\":[\"" + deviceId + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        // The answer may name the instance as taskInstanceId or as id. Whichever is present is
        // used.
        return (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();
    }

    /** The retrieval results of one instance, grouped by file. */
    static String retrieved(String instanceId) throws Exception {
        // Asks for status ordinal 0 only, grouped as 2, up to 1000 rows. The HTTP status is not
        // checked, so callers assert on the body.
        String req = "{\"taskIds\":[\"" + instanceId + "\"],\"statuses\":[0],\"filterString\":\"\",\"showIgnore\":true,"
                + "\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":1000}";
        return postForm("/api/retrieval/get", token, Map.of("req", req)).body();
    }

    /** Every regular file under the folder, by name, with its bytes. */
    static Map<String, byte[]> filesUnder(Path root) throws Exception {
        // Keyed by bare file name, so same-named files in different subfolders collapse into one
        // entry. The repository check in repositoryStoresEqualContentOnceAndNumbersClashingNames
        // depends on stored names differing.
        Map<String, byte[]> ret = new HashMap<>();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                ret.put(p.getFileName().toString(), Files.readAllBytes(p));
            }
        }
        return ret;
    }

    /**
     * Also keyed by bare entry name. readAllBytes reads only up to the end of the current entry.
     * The JDK stream throws ZipException on encrypted entries, which
     * aZipAskedForWithAPasswordOpensOnlyWithIt relies on.
     */
    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> ret = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null;) {
                ret.put(Path.of(e.getName()).getFileName().toString(), z.readAllBytes());
            }
        }
        return ret;
    }

    /**
     * A separate request is built because the answer is binary. Values are URL-encoded but keys
     * are not, and any status but 200 fails. A refused file still comes back as 200 with an empty
     * body.
     */
    static byte[] postFormBytes(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> e.getKey() + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + uiPort + path))
                .header("Authorization", token).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /** What a sub-search or sub-repository of the instance lists, grouped by file. */
    static String subListed(String instanceId, String subId) throws Exception {
        // Lists a sub-search or sub-repository under its parent run instance, grouped by file.
        String req = "{\"taskInstanceId\":\"" + instanceId + "\",\"subSearchTaskId\":\"" + subId
                + "\",\"filterString\":\"\",\"groupby\":2,\"start\":0,\"rows\":1000,\"forceRefresh\":true}";
        return postForm("/api/subsearch/get", token, Map.of("req", req)).body();
    }

    /** The stored copy of the named file under the repository. */
    static Path stored(Path repo, String name) throws Exception {
        // Returns the first path under the repository with that exact name. No match throws
        // NoSuchElementException.
        try (Stream<Path> s = Files.walk(repo)) {
            return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow();
        }
    }

    /** A folder with two matching files and one that matches nothing, retrieved by one run. */
    record Retrieval(Path source, Path repo, String templateId, String instanceId) {
    }

    /**
     * Same as the next overload, with a fresh temporary repository.
     */
    static Retrieval retrieve(String name) throws Exception {
        return retrieve(name, Files.createTempDirectory("agrepo"));
    }

    static Retrieval retrieve(String name, Path repo) throws Exception {
        Path dir = Files.createTempDirectory("agretr");
        // One text matching the regex, one Word document matching the keyword, and one file
        // matching neither.
        write(dir.resolve("regex-hit.txt"), "the order number is ZQ12345 for this month");
        docx(dir.resolve("keyword-hit.docx"), "A pink flamingo stood in the pond.");
        write(dir.resolve("plain-miss.txt"), "no pattern here at all");
        String templateId = addRetrieval(name, dir, repo, regex, keyword);
        String instanceId = runRetrieval(templateId, name + "Run");
        // Waits only for the two hits to be copied. Callers check that the miss never is.
        await("retrieved files of " + instanceId, 120, () -> filesUnder(repo),
                m -> m.containsKey("regex-hit.txt") && m.containsKey("keyword-hit.docx"));
        return new Retrieval(dir, repo, templateId, instanceId);
    }

    // ---- the jobs ----

    @Test
    void retrievalCopiesExactlyTheMatchingFilesListsAndZipsThem() throws Exception {
        Retrieval r = retrieve("agRetrieve");
        Map<String, byte[]> copied = filesUnder(r.repo());
        // Copying is checked by content: the miss is absent and both hits are byte-for-byte equal
        // to their sources.
        assertFalse(copied.containsKey("plain-miss.txt"), copied.keySet().toString());
        for (String f : List.of("regex-hit.txt", "keyword-hit.docx")) {
            assertArrayEquals(Files.readAllBytes(r.source().resolve(f)), copied.get(f), f);
        }

        // The results listing can lag behind the copied files, so it is polled separately.
        String listed = await("retrieval results of " + r.instanceId(), 30, () -> retrieved(r.instanceId()),
                s -> s.contains("regex-hit.txt") && s.contains("keyword-hit.docx"));
        assertFalse(listed.contains("plain-miss"), listed);

        // selectAll zips every retrieved file. The zip must hold both hits unchanged and not the
        // miss.
        Map<String, byte[]> zipped = unzip(postFormBytes("/api/retrieval/downloadzip",
                Map.of("command", "{\"instanceId\":\"" + r.instanceId() + "\",\"selectAll\":true}")));
        for (String f : List.of("regex-hit.txt", "keyword-hit.docx")) {
            assertArrayEquals(Files.readAllBytes(r.source().resolve(f)), zipped.get(f), f);
        }
        assertFalse(zipped.containsKey("plain-miss.txt"), zipped.keySet().toString());
    }

    @Test
    void subSearchFindsAPatternsMatchesAmongTheRetrievedFiles() throws Exception {
        Retrieval r = retrieve("agSubSearch");
        // The sub-search runs over the retrieved files with the keyword pattern only, so the .docx
        // is listed and the regex file is not.
        String body = "{\"name\":\"agSub\",\"retrievalTaskInstanceId\":\"" + r.instanceId() + "\",\"parentSubRepoTaskId\":\"\","
                + "\"filter\":{\"includePaths\":[],\"excludePaths\":[]},"
                + "\"common\":{\"patterns\":[" + keyword + "],\"allFileExtensions\":true,\"extensions\":[]}}";
        HttpResponse<String> resp = postJson("/api/subsearch/template/runsearch", token, body);
        assertEquals(200, resp.statusCode(), resp.body());
        String subId = JsonParser.parseString(resp.body()).getAsJsonObject().get("id").getAsString();

        String found = await("sub-search results of " + subId, 60, () -> subListed(r.instanceId(), subId),
                x -> x.contains("keyword-hit.docx"));
        assertFalse(found.contains("regex-hit.txt"), found);
        assertTrue(get("/api/subsearch/templates/" + r.instanceId(), token).body().contains(subId));
        // The check answers "true" for a sub-search name already used under the run, and "false"
        // for an unused one.
        assertEquals("true", get("/api/subsearch/check/" + r.instanceId() + "/agSub", token).body());
        assertEquals("false", get("/api/subsearch/check/" + r.instanceId() + "/agOther", token).body());
    }

    @Test
    void subRepositoryHoldsOnlyTheChosenRetrievedFile() throws Exception {
        Retrieval r = retrieve("agSubRepo");
        // The file is chosen by its repository path, and selectAll is false, so only that path
        // goes into the sub-repository.
        Path chosen = stored(r.repo(), "regex-hit.txt");
        String body = "{\"name\":\"agPicked\",\"instanceId\":\"" + r.instanceId() + "\",\"parentSubRepoTaskId\":\"\","
                + "\"selectAll\":false,\"repoPaths\":[" + new JsonPrimitive(chosen.toString()) + "]}";
        HttpResponse<String> resp = postJson("/api/subsearch/template/runcreaterepo", token, body);
        assertEquals(200, resp.statusCode(), resp.body());
        String subId = JsonParser.parseString(resp.body()).getAsJsonObject().get("id").getAsString();

        String listed = await("sub-repository results of " + subId, 30, () -> subListed(r.instanceId(), subId),
                x -> x.contains("regex-hit.txt"));
        assertFalse(listed.contains("keyword-hit.docx"), listed);
        // The sub-repository is a folder named after it beside the chosen file, holding
        // regex-hit.txt with the source's bytes.
        Path link = chosen.resolveSibling("agPicked").resolve("regex-hit.txt");
        assertArrayEquals(Files.readAllBytes(r.source().resolve("regex-hit.txt")), Files.readAllBytes(link));
    }

    @Test
    void aRetrievalsTemplateRunsAndRepositoryAreBrowsedAndTheTemplateDeletedWithThem() throws Exception {
        Retrieval r = retrieve("agBrowse");
        String folder = r.repo().toString();
        assertTrue(get("/api/retrieval/templates", token).body().contains(folder));
        assertTrue(get("/api/retrieval/template/" + r.templateId(), token).body().contains("\"agBrowse\""));
        assertTrue(get("/api/retrieval/instancenames/" + r.templateId(), token).body().contains(r.instanceId()));
        assertTrue(get("/api/retrieval/instance/" + r.instanceId(), token).body().contains(folder));

        // Two extensions, .txt and .docx, each counted once, because the miss was never retrieved.
        JsonArray counts = JsonParser.parseString(get("/api/retrieval/fileextcounts/" + r.instanceId(), token).body())
                .getAsJsonArray();
        assertEquals(2, counts.size(), counts.toString());
        counts.forEach(c -> assertEquals(1, c.getAsJsonObject().get("count").getAsInt(), counts.toString()));

        // The sub-slice key is the file's path on the device (the source path), not its path in
        // the repository.
        String key = r.source().resolve("regex-hit.txt").toString();
        String req = "{\"taskIds\":[\"" + r.instanceId() + "\"],\"key\":" + new JsonPrimitive(key) + ",\"statuses\":[0],"
                + "\"filterString\":\"\",\"showIgnore\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":100}";
        String sub = await("sub slice of " + key, 30, () -> postForm("/api/retrieval/subslice", token, Map.of("req", req)).body(),
                x -> x.contains("regex-hit.txt"));
        assertFalse(sub.contains("keyword-hit.docx"), sub);

        Path instanceFolder = stored(r.repo(), "regex-hit.txt").getParent();
        // Deleting the template with both flags true must answer "true" and remove the folder
        // above the run's folder.
        assertEquals("true", send("DELETE", "/api/retrieval/template/" + r.templateId() + "/true/true", token, null, null).body());
        assertFalse(Files.exists(instanceFolder.getParent()));
        assertFalse(get("/api/retrieval/templates", token).body().contains(folder));
    }

    // ---- the rules they rest on ----

    /** A retrieved file travels whole in one message, however large. */
    @Test
    void aLargeMatchingFileArrivesWhole() throws Exception {
        Path dir = Files.createTempDirectory("aglarge");
        // The only match is on the first line. Filler lines are appended until the text reaches
        // 4,000,000 characters.
        StringBuilder text = new StringBuilder("ZQ77777 heads a long file\n");
        for (int i = 0; text.length() < 4_000_000; i++) {
            text.append("line ").append(i).append(" of filler text that matches nothing\n");
        }
        write(dir.resolve("large.txt"), text.toString());
        Path repo = Files.createTempDirectory("agrepo");
        runRetrieval(addRetrieval("agLarge", dir, repo, regex), "agLargeRun");
        byte[] sent = Files.readAllBytes(dir.resolve("large.txt"));
        // A partly written copy has fewer bytes, so polling goes on until the length equals the
        // source's before the bytes are compared.
        byte[] copied = await("large file in " + repo, 120, () -> filesUnder(repo).get("large.txt"),
                b -> b.length == sent.length);
        assertArrayEquals(sent, copied);
    }

    /** Names become folders in the repository: a template's must be new and fit for a folder. */
    @Test
    void namesMustBeNewAndFitForAFolder() throws Exception {
        Path dir = Files.createTempDirectory("agnames");
        // Registers the name agNamed, using the folder as both search path and repository.
        addRetrieval("agNamed", dir, dir, regex);
        String body = "{\"name\":\"%s\",\"priority\":\"MEDIUM\",\"baseDataFolder\":" + new JsonPrimitive(dir.toString())
                + ",\"commonFilter\":{\"patterns\":[],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":{\"includePaths\":[],\"excludePaths\":[]}}";
        // A taken name gets 409 and a name with "../" gets 406. A sub-search name holding "/" is
        // reported invalid.
        assertEquals(409, postJson("/api/retrieval/template/add", token, body.formatted("agNamed")).statusCode());
        assertEquals(406, postJson("/api/retrieval/template/add", token, body.formatted("../agEscape")).statusCode());
        assertEquals("false", postForm("/api/subsearch/valid", token, Map.of("name", "sub/folder")).body());
        assertEquals("true", postForm("/api/subsearch/valid", token, Map.of("name", "subfolder")).body());
        // under a run that does not exist every name counts as taken
        assertEquals("true", get("/api/subsearch/check/no-such-run/any", token).body());
    }

    /**
     * The repository keeps one copy of identical content and numbers a name that clashes with
     * different content: three matching files named alike, two of them equal, leave two files.
     */
    @Test
    void repositoryStoresEqualContentOnceAndNumbersClashingNames() throws Exception {
        Path dir = Files.createTempDirectory("agclash");
        // Three subfolders each hold report.txt. "one" and "three" have equal content and "two"
        // differs.
        for (String[] f : new String[][] {{"one", "ZQ11111"}, {"two", "ZQ22222"}, {"three", "ZQ11111"}}) {
            Files.createDirectories(dir.resolve(f[0]));
            write(dir.resolve(f[0]).resolve("report.txt"), "code " + f[1]);
        }
        Path repo = Files.createTempDirectory("agrepo");
        String instanceId = runRetrieval(addRetrieval("agClash", dir, repo, regex), "agClashRun");
        // Waits until the results list all three source paths, so every copy has been handled.
        await("three results of " + instanceId, 120, () -> retrieved(instanceId),
                x -> x.contains("one/report.txt") && x.contains("two/report.txt") && x.contains("three/report.txt"));
        Map<String, byte[]> copied = filesUnder(repo);
        // Only the report files are compared. Which copy receives "(1)" is not asserted, so
        // contents are compared as a set.
        copied.keySet().removeIf(n -> !n.startsWith("report"));
        assertEquals(Set.of("report.txt", "report(1).txt"), copied.keySet());
        assertEquals(Set.of("code ZQ11111", "code ZQ22222"), copied.values().stream()
                .map(b -> new String(b, StandardCharsets.UTF_8)).collect(Collectors.toSet()));
    }

    /**
     * Files are served, one or zipped, only from inside a retrieval repository; a single file
     * never from a system folder, which on Linux /tmp is, so this repository is kept in the
     * build's target folder.
     */
    @Test
    void onlyFilesInsideARepositoryAreServed() throws Exception {
        // Looks for target in the working directory, which is either the module folder or the
        // project root.
        Path target = Path.of(Files.isDirectory(Path.of("target")) ? "target" : "managerservice/target");
        Path repo = Files.createTempDirectory(target.toAbsolutePath(), "agrepo");
        Retrieval r = retrieve("agServe", repo);
        try {
            servedOnlyFromInside(r);
        } finally {
            // The run and its repository are deleted even when the checks fail, because this
            // folder lies in the build tree.
            send("DELETE", "/api/retrieval/delete/" + r.instanceId() + "/true", token, null, null);
            FileUtils.deleteDirectory(repo.toFile());
        }
    }

    static void servedOnlyFromInside(Retrieval r) throws Exception {
        Path inside = stored(r.repo(), "regex-hit.txt");
        Path outside = r.source().resolve("regex-hit.txt");
        // The copy inside the repository is served whole. The same file at its source path comes
        // back empty.
        assertArrayEquals(Files.readAllBytes(inside), postFormBytes("/api/retrieval/openfile", Map.of("path", inside.toString())));
        assertEquals(0, postFormBytes("/api/retrieval/openfile", Map.of("path", outside.toString())).length);

        // With one path inside the repository and one outside, the zip holds only the inside file.
        Map<String, byte[]> zipped = unzip(postFormBytes("/api/retrieval/downloadzip", Map.of("command",
                "{\"instanceId\":\"" + r.instanceId() + "\",\"selectAll\":false,\"repoPaths\":["
                + new JsonPrimitive(inside.toString()) + "," + new JsonPrimitive(outside.toString()) + "]}")));
        assertEquals(Set.of("regex-hit.txt"), zipped.keySet());
    }

    @Test
    void aZipAskedForWithAPasswordOpensOnlyWithIt() throws Exception {
        Retrieval r = retrieve("agLocked");
        byte[] zip = postFormBytes("/api/retrieval/downloadzip", Map.of("command", "{\"instanceId\":\"" + r.instanceId()
                + "\",\"selectAll\":true,\"usePassword\":true,\"password\":\"s3cret\"}"));
        // The JDK reader cannot open the encrypted entries. zip4j opens them with the password and
        // yields the original bytes.
        assertThrows(java.util.zip.ZipException.class, () -> unzip(zip));
        Map<String, byte[]> opened = new HashMap<>();
        try (net.lingala.zip4j.io.inputstream.ZipInputStream z = new net.lingala.zip4j.io.inputstream.ZipInputStream(
                new ByteArrayInputStream(zip), "s3cret".toCharArray())) {
            for (net.lingala.zip4j.model.LocalFileHeader h; (h = z.getNextEntry()) != null;) {
                opened.put(Path.of(h.getFileName()).getFileName().toString(), z.readAllBytes());
            }
        }
        assertArrayEquals(Files.readAllBytes(r.source().resolve("regex-hit.txt")), opened.get("regex-hit.txt"));
    }

    @Test
    void deletingARunWithItsRepositoryRemovesItsFilesAndResults() throws Exception {
        Retrieval r = retrieve("agDelete");
        // The run's folder is taken before deletion, since stored cannot find it afterwards.
        Path instanceFolder = stored(r.repo(), "regex-hit.txt").getParent();
        assertEquals("true", send("DELETE", "/api/retrieval/delete/" + r.instanceId() + "/true", token, null, null).body());
        assertFalse(Files.exists(instanceFolder));
        assertFalse(retrieved(r.instanceId()).contains("regex-hit.txt"));
        // A second delete of the same run answers "false".
        assertEquals("false", send("DELETE", "/api/retrieval/delete/" + r.instanceId() + "/true", token, null, null).body());
    }
}
