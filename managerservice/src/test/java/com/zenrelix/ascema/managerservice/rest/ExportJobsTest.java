package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult.ResultType;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export of a results slice as CSV, Excel and JSON zips, plain and AES-encrypted. The results
 * come in through the manager's own receiving code, built as the agent builds them, for a search
 * run on a device registered as the agent registers.
 */
class ExportJobsTest extends ManagerTestBase {

    static final String[] FILES = {"alpha.txt", "beta.txt", "gamma.txt"};

    static String token;
    static String deviceId;
    static String instanceId;

    // ---- a device, a search instance and its results, as the agent would send them ----

    /**
     * Registers a device through the manager's registration code, allowing it as an administrator
     * when the manager holds new devices back; returns its id. (The unlicensed manager takes three
     * endpoints, so each class deletes its device when done.)
     */
    static String registerDevice(String host) throws Exception {
        DeviceDetails d = new DeviceDetails();
        d.setDeviceId(UUID.randomUUID().toString());
        d.setHostname(host);
        DeviceService ds = bean(DeviceService.class);
        if (ds.register(d).isEmpty()) {
            assertEquals("true", get("/api/devices/allow/" + d.getDeviceId(), token).body());
            assertTrue(ds.register(d).isPresent());
        }
        return d.getDeviceId();
    }

    /** Saves a search template and runs it on the device; returns the instance id. */
    static String runSearch(String name, String device) throws Exception {
        PatternJobsTest.obj(postForm("/api/patterns/create/regex", token,
                Map.of("name", name + "Regex", "regex", "ZQ[0-9]{5}", "bytoken", "true", "save", "true")));
        JsonObject pattern = PatternJobsTest.savedPattern(token, name + "Regex");
        String body = "{\"name\":\"" + name + "\",\"priority\":\"MEDIUM\",\"alertAutomatically\":false,"
                + "\"commonFilter\":{\"patterns\":[" + pattern + "],\"allFileExtensions\":true,\"extensions\":[]},"
                + "\"searchFilter\":{\"includePaths\":[\"/data\"],\"excludePaths\":[]}}";
        HttpResponse<String> r = postJson("/api/unified/template/add", token, body);
        assertEquals(200, r.statusCode(), r.body());
        String templateId = JsonParser.parseString(r.body()).getAsJsonObject().get("id").getAsString();
        r = postJson("/api/unified/run", token, "{\"templateId\":\"" + templateId + "\",\"name\":\"" + name
                + "Run\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,\"deviceIds\":[\"" + device
                + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        String id = (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();
        // the instance and its device's job are made on the job runner's thread
        AgentTestBase.await("job of " + id, 30, () -> bean(TaskManager.class).getTaskInstanceFromId(id)
                .flatMap(t -> t.getExistingJob(device, Optional.empty())).isPresent(), b -> b);
        return id;
    }

    /** A search result for one file with one match, encrypted as the agent's matcher does. */
    static SearchResult result(String instance, String device, String file, String text, Instant found)
            throws Exception {
        Job job = bean(TaskManager.class).getTaskInstanceFromId(instance).get()
                .getExistingJob(device, Optional.empty()).get();
        SearchResult sr = new SearchResult(ResultType.SEARCH_RESULT, job, "host-" + device.substring(0, 8),
                "/data/" + file, "", "", "", NamedArea.none(), new FileDates(found, found, found), "bob", "bob",
                "bob", "rw");
        // the agent stamps a result with the time it found it
        java.lang.reflect.Field f = SearchResult.class.getDeclaredField("eventDate");
        f.setAccessible(true);
        f.set(sr, found);
        PatternMatchResult pm = new PatternMatchResult("ZQ[0-9]{5}", "Regex", 4, text, 3);
        // the agent masks the text around a match
        pm.setSurroundingText("the " + text.charAt(0) + "XXXXXX here");
        sr.addResults(List.of(pm), new MatchingTextEncryptor(device));
        return sr;
    }

    static void send(String instance, String device, Instant found) throws Exception {
        for (int i = 0; i < FILES.length; i++) {
            assertTrue(bean(ResultsReciever.class).addResult(result(instance, device, FILES[i], "ZQ1000" + i,
                    found)));
        }
    }

    @BeforeAll
    static void results() throws Exception {
        token = adminToken();
        deviceId = registerDevice("exporthost");
        instanceId = runSearch("expSearch" + deviceId.substring(0, 8), deviceId);
        send(instanceId, deviceId, Instant.now());
    }

    @AfterAll
    static void deleteDevice() throws Exception {
        get("/api/devices/delete/" + deviceId, token);
    }

    // ---- the export endpoint ----

    static String sliceRequest(String instance) {
        return "{\"taskIds\":[\"" + instance + "\"],\"statuses\":[0],\"filterString\":\"\",\"showIgnore\":true,"
                + "\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":2,\"start\":0,\"rows\":1000}";
    }

    /** The exported zip of the slice, saved to a temp file. */
    static Path export(int format, String pwd) throws Exception {
        return export(token, instanceId, format, pwd, false);
    }

    static Path export(String user, String instance, int format, String pwd, boolean decrypt) throws Exception {
        HttpResponse<byte[]> r = postBytes("/api/results/export", user, Map.of("req", sliceRequest(instance),
                "format", String.valueOf(format), "pwd", pwd, "dec", String.valueOf(decrypt)));
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        return save(r.body());
    }

    static HttpResponse<byte[]> postBytes(String path, String user, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + uiPort + path));
        if (user != null) {
            b.header("Authorization", user);
        }
        return HttpClient.newHttpClient().send(b.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static Path save(byte[] zip) throws Exception {
        Path f = Files.createTempFile("export", ".zip");
        Files.write(f, zip);
        f.toFile().deleteOnExit();
        return f;
    }

    /** The one entry of an export zip. */
    static InputStream entry(Path zip, String pwd) throws Exception {
        ZipFile z = pwd == null ? new ZipFile(zip.toFile()) : new ZipFile(zip.toFile(), pwd.toCharArray());
        List<FileHeader> hs = z.getFileHeaders();
        assertEquals(1, hs.size(), hs.toString());
        return z.getInputStream(hs.get(0));
    }

    /** The file names of the slice's leaves, as /api/results/get lists them. */
    static Set<String> sliceFiles() throws Exception {
        HttpResponse<String> r = postForm("/api/results/get", token, Map.of("req", sliceRequest(instanceId)));
        assertEquals(200, r.statusCode(), r.body());
        Set<String> ret = new TreeSet<>();
        leaves(JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("dataPoints"), ret);
        return ret;
    }

    static void leaves(JsonArray nodes, Set<String> into) {
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("isLeafNode").getAsBoolean()) {
                into.add(n.get("fileName").getAsString());
            } else {
                leaves(n.getAsJsonArray("children"), into);
            }
        }
    }

    @Test
    void csvExportHoldsTheSlice() throws Exception {
        assertEquals(new TreeSet<>(List.of(FILES)), sliceFiles());
        List<String> lines;
        try (InputStream in = entry(export(0, ""), null)) {
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        }
        int col = List.of(lines.get(0).split(",")).indexOf("fileName");
        Set<String> files = new TreeSet<>();
        for (String l : lines.subList(1, lines.size())) {
            files.add(l.split(",")[col]);
        }
        assertEquals(FILES.length + 1, lines.size(), lines.toString());
        assertEquals(sliceFiles(), files);
    }

    @Test
    void excelExportHoldsTheSlice() throws Exception {
        Set<String> files = new TreeSet<>();
        try (InputStream in = entry(export(2, ""), null); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sh = wb.getSheetAt(0);
            List<String> head = new ArrayList<>();
            sh.getRow(0).forEach(c -> head.add(c.getStringCellValue()));
            int col = head.indexOf("fileName");
            for (Row row : sh) {
                if (row.getRowNum() > 0) {
                    files.add(row.getCell(col).getStringCellValue());
                }
            }
            assertEquals(FILES.length, sh.getLastRowNum());
        }
        assertEquals(sliceFiles(), files);
    }

    @Test
    void jsonExportHoldsTheSliceBehindItsPassword() throws Exception {
        Path zip = export(1, "Zip#Pass99");
        assertThrows(ZipException.class, () -> entry(zip, null).readAllBytes());
        assertThrows(ZipException.class, () -> entry(zip, "wrong").readAllBytes());
        JsonArray rows;
        try (InputStream in = entry(zip, "Zip#Pass99")) {
            rows = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
        Set<String> files = new TreeSet<>();
        rows.forEach(e -> files.add(e.getAsJsonObject().get("fileName").getAsString()));
        assertEquals(FILES.length, rows.size(), rows.toString());
        assertEquals(sliceFiles(), files);
    }

    @Test
    void unprocessableExportListsTheUnreadableFiles() throws Exception {
        Job job = bean(TaskManager.class).getTaskInstanceFromId(instanceId).get()
                .getExistingJob(deviceId, Optional.empty()).get();
        bean(ResultsReciever.class).addResult(new UnprocessableFileResult(job, "exporthost", "/data/broken.docx", "",
                UnprocessableReason.OTHER, "cannot parse", ""));
        String req = "{\"taskTemplateId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"\",\"page\":0,\"size\":50}";
        HttpResponse<byte[]> r = postBytes("/api/results/exportunprocessable", token,
                Map.of("req", req, "format", "1", "pwd", ""));
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        JsonArray rows;
        try (InputStream in = entry(save(r.body()), null)) {
            rows = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
        assertEquals(1, rows.size(), rows.toString());
        JsonObject row = rows.get(0).getAsJsonObject();
        assertEquals("/data/broken.docx", row.get("filePath").getAsString(), row.toString());
        assertEquals("cannot parse", row.get("reason").getAsString(), row.toString());
    }

    // ---- rules ----

    /** The text of the one entry of a plain export zip. */
    static String text(Path zip) throws Exception {
        try (InputStream in = entry(zip, null)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void csvCellsCannotStartAFormula() throws Exception {
        String instance = runSearch("expFormula" + deviceId.substring(0, 8), deviceId);
        bean(ResultsReciever.class).addResult(result(instance, deviceId, "=SUM(1,2).txt", "ZQ30000", Instant.now()));
        String csv = text(export(token, instance, 0, "", false));
        assertTrue(csv.contains(",\"SUM(1,2).txt\","), csv);
        assertFalse(csv.contains(",=") || csv.contains(",\"="), csv);
    }

    /**
     * Only an auditor may ask for the matching text decrypted, and only a licensed manager gives
     * it (the unlicensed request drops the flag): this one has no licence.
     */
    @Test
    void unlicensedExportKeepsTheMatchingTextMaskedEvenForAnAuditor() throws Exception {
        assertEquals("true", postJson("/api/users/sign-up", token, "{\"user\":\"exp_auditor\",\"pass\":"
                + "\"Audit#Pass123\",\"hint\":\"h\",\"isAdmin\":false,\"isAuditor\":true}").body());
        String auditor = login("exp_auditor", "Audit#Pass123");
        Set<String> admin = new TreeSet<>();
        Set<String> audited = new TreeSet<>();
        JsonParser.parseString(text(export(token, instanceId, 1, "", true))).getAsJsonArray()
                .forEach(e -> admin.add(e.getAsJsonObject().get("matchText").getAsString()));
        JsonParser.parseString(text(export(auditor, instanceId, 1, "", true))).getAsJsonArray()
                .forEach(e -> audited.add(e.getAsJsonObject().get("matchText").getAsString()));
        assertEquals(Set.of("the ZXXXXXX here"), admin);
        assertEquals(admin, audited);
    }

    @Test
    void emptySliceExportsAsAZipWithNoEntries() throws Exception {
        String instance = runSearch("expEmpty" + deviceId.substring(0, 8), deviceId);
        for (int format : new int[] {0, 2}) {
            ZipFile z = new ZipFile(export(token, instance, format, "", false).toFile());
            assertTrue(z.isValidZipFile(), String.valueOf(format));
            assertEquals(List.of(), z.getFileHeaders(), String.valueOf(format));
        }
    }

    @Test
    void exportNeedsASignedInUser() throws Exception {
        HttpResponse<byte[]> r = postBytes("/api/results/export", null, Map.of("req", sliceRequest(instanceId),
                "format", "0", "pwd", "", "dec", "false"));
        assertTrue(r.statusCode() == 401 || r.statusCode() == 403, String.valueOf(r.statusCode()));
    }
}
