/*
 * Tests the manager's results endpoints with no agent involved. A one-time setup registers a
 * made-up device and starts a unified run for it. It then sends the results receiver five
 * match-bearing file results, one unprocessable result and one password-protected result, each
 * after a byte round trip. The tests read these back through /api/results as slices, sub-slices,
 * single events and counts, change statuses and ignores, and check the audit log and role-based
 * unredaction. Every test relies on the static token, device id and run instance set up in
 * @BeforeAll. Each test that changes a status or an ignore touches its own file, so the counts in
 * the other tests stay the same whatever order they run in.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.managercore.auditlog.AuditLogFormat;
import com.zenrelix.ascema.managercore.settings.SettingsFile;
import com.zenrelix.ascema.managerdomain.dto.GroupBy;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.managerservice.controllers.devices.DeviceService;
import com.zenrelix.ascema.managerservice.controllers.results.ResultsReciever;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.patterns.Keyword;
import com.zenrelix.ascema.patternmatching.patterns.RegexPatternFac;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Browsing and triaging search results (/api/results) through the running manager, with no agent:
 * results are built as the agent builds them (matches from the pattern matcher, matching text
 * encrypted for the device, Java-serialised) and handed to the manager's own receiving code.
 */
class ResultsJobsTest extends ManagerTestBase {

    /**
     * Admin token taken once in setup and sent by every request helper below.
     */
    static String token;
    /**
     * A fresh random UUID on each run of the class, so device-derived names (template, users) do
     * not clash with earlier runs.
     */
    static String deviceId;
    /**
     * Every result the test sends names this run instance, and every slice request filters on it,
     * so results from other runs never show up here.
     */
    static String instanceId;
    /**
     * Prefix of every sent file path: the filter strings "triage" and "filtered" pick out the
     * subfolders below it.
     */
    static final String DIR = "/data/results/";

    // ---- results as the agent sends them ----

    static void send(BaseResult r) throws Exception {
        // Serialising and deserialising the result first means the receiver gets an object rebuilt
        // from bytes, as one from an agent would be. addResult must return true or the test fails.
        BaseResult wire = BaseResult.fromByteArray(r.toByteBuffer().array());
        assertTrue(bean(ResultsReciever.class).addResult(wire));
    }

    /**
     * The job every sent result claims to come from, tying it to this device, the run instance and
     * the run name "rjRun" used when the run was started.
     */
    static Job job() {
        return new Job(deviceId, new byte[0], instanceId, "rjRun", JobPriority.MEDIUM, false, null, ADMIN, "",
                SettingsFile.getInstance().getUUID(), Optional.empty());
    }

    /** A file's result whose matches the given pattern finds in the text. */
    static void sendFile(String path, String text, String patternName) throws Exception {
        // Runs the real matcher over the text with one pattern, deserialised from the name that
        // setup built. orElseThrow stops setup if that name does not deserialise.
        List<PatternMatchResult> found = Matcher.getResult("", text, Collections.emptyMap(), new PatternCheckCollection(
                PatternFactory.deserialisePattern(patternName, PatternContextWords.empty()).orElseThrow()));
        // A text the pattern misses would yield a result with no matches, so setup fails here
        // instead.
        assertFalse(found.isEmpty(), text);
        Instant now = Instant.now();
        // One instant serves as all three file dates. Host and user names match the registered
        // device, which the DEVICE filter on "rjhost" relies on.
        SearchResult sr = new SearchResult(BaseResult.ResultType.SEARCH_RESULT, job(), "rjhost", path, "", "", "",
                NamedArea.none(), new FileDates(now, now, now), "rjuser", "rjuser", "rjuser", "");
        // The matching text is encrypted by an encryptor built from this device's id, as the agent
        // does, before the result is sent.
        sr.addResults(found, new MatchingTextEncryptor(deviceId));
        send(sr);
    }

    /** Frees the device's place: with no licence the manager takes three endpoints. */
    @AfterAll
    static void deleteDevice() throws Exception {
        get("/api/devices/delete/" + deviceId, token);
    }

    /**
     * Runs once before every test in the class: registers the device, starts the run and sends all
     * seven results the tests read.
     */
    @BeforeAll
    static void resultsOfOneSearch() throws Exception {
        token = adminToken();
        deviceId = UUID.randomUUID().toString();
        DeviceDetails d = new DeviceDetails();
        d.setDeviceId(deviceId);
        d.setHostname("rjhost");
        d.setDeviceDescription("rjhost - Linux. V6");
        d.setDeviceUserName("rjuser");
        d.setDeviceType(DeviceType.ENDPOINT);
        // When register returns an empty Optional, the device is allowed explicitly through the
        // REST endpoint, which must answer "true".
        if (bean(DeviceService.class).register(d).isEmpty()) {
            assertEquals("true", get("/api/devices/allow/" + deviceId, token).body());
        }
        // The template name carries the first eight characters of the device id, so each run of
        // the class gets its own template.
        String templateId = UnifiedTemplateJobsTest.add(token, "rjTemplate" + deviceId.substring(0, 8));
        HttpResponse<String> r = postJson("/api/unified/run", token, "{\"templateId\":\"" + templateId
                + "\",\"name\":\"rjRun\",\"priority\":\"MEDIUM\",\"runOnAllDevices\":false,\"deviceIds\":[\""
                + deviceId + "\"],\"alertAutomatically\":false,\"overrideQuietTime\":true}");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        // The run's answer may name the instance as taskInstanceId or as id. Whichever is present
        // is used.
        instanceId = (o.has("taskInstanceId") ? o.get("taskInstanceId") : o.get("id")).getAsString();

        // Regex pattern "RjRef" for ZQ followed by five digits, e.g. ZQ12345. Its name is the
        // string that sendFile deserialises.
        String regex = RegexPatternFac.getDisplayPattern(true, "RjRef", "ZQ[0-9]{5}").getName();
        String keyword = new Keyword("kestrel").getName();
        // Four files match the regex and one (pond.txt) the keyword, one match each, giving the
        // five leaves and two pattern groups asserted below. both.txt also holds "kestrel" but is
        // sent with the regex only, so it yields just a regex match.
        sendFile(DIR + "orders.txt", "the order number is ZQ12345 for this month", regex);
        sendFile(DIR + "pond.txt", "a kestrel hovered over the pond", keyword);
        sendFile(DIR + "triage/both.txt", "ZQ77777 and a kestrel together", regex);
        sendFile(DIR + "triage/file.txt", "ZQ88888 is the whole file", regex);
        sendFile(DIR + "filtered/resolved.txt", "ZQ99999 was dealt with", regex);
        // Neither of the next two results carries matches. They are counted by the unprocessable
        // endpoints rather than listed as slice leaves.
        send(new UnprocessableFileResult(job(), "rjhost", DIR + "broken.docx", "", UnprocessableReason.OTHER,
                "cannot parse", ""));
        send(new PasswordProtectedResult(job(), "rjhost", DIR + "locked.docx", "", "password needed", ""));
    }

    // ---- reading the manager ----

    static String req(int groupBy, String filter, ResultStatus... statuses) {
        // With no statuses given, every ResultStatus ordinal is listed, so nothing is filtered by
        // status. Ordinals are joined with commas, e.g. two statuses become "a,b". An empty key
        // asks for the top level, which subSliceListsTheRowsUnderOneGroup swaps for a file path.
        StringBuilder st = new StringBuilder();
        for (ResultStatus s : statuses.length == 0 ? ResultStatus.values() : statuses) {
            st.append(st.length() == 0 ? "" : ",").append(s.ordinal());
        }
        return "{\"taskIds\":[\"" + instanceId + "\"],\"key\":\"\",\"statuses\":[" + st + "],\"filterString\":\""
                + filter + "\",\"showIgnore\":true,\"forceRefresh\":true,\"minConfidence\":0,\"groupby\":" + groupBy
                + ",\"start\":0,\"rows\":100}";
    }

    /**
     * Sends the request as the form field "req" and fails on any status but 200. The returned
     * object's dataPoints array holds the top-level nodes.
     */
    static JsonObject slice(GroupBy gb, String filter, ResultStatus... statuses) throws Exception {
        HttpResponse<String> r = postForm("/api/results/get", token,
                Map.of("req", req(gb.ordinal(), filter, statuses)));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** Every leaf (match) below the given nodes. */
    static List<JsonObject> leaves(JsonArray nodes) {
        // Depth-first collection: leaves come in tree order, and a non-leaf node without a
        // children array adds nothing.
        List<JsonObject> ret = new ArrayList<>();
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("isLeafNode").getAsBoolean()) {
                ret.add(n);
            } else if (n.has("children") && n.get("children").isJsonArray()) {
                ret.addAll(leaves(n.getAsJsonArray("children")));
            }
        }
        return ret;
    }

    /**
     * Looks in the FILE grouping across all statuses and matches the bare file name. Names are
     * unique under DIR, so the first hit is the only one. No hit raises an AssertionError.
     */
    static JsonObject leaf(String fileName) throws Exception {
        for (JsonObject l : leaves(slice(GroupBy.FILE, "").getAsJsonArray("dataPoints"))) {
            if (l.get("fileName").getAsString().equals(fileName)) {
                return l;
            }
        }
        throw new AssertionError("no match for " + fileName);
    }

    /** The audit log's line naming the file and holding the text; the log is written on its own thread. */
    static String auditLine(String file, String text) throws Exception {
        // Polls up to 20 times, 250 ms apart, because the log is written on its own thread. The
        // error on timeout quotes the last log read.
        String log = "";
        for (int i = 0; i < 20; i++) {
            log = get("/api/admin/settings/auditlog", token).body();
            for (String line : log.split("\n")) {
                if (line.contains(file) && line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no audit line for " + file + " with " + text + ": " + log);
    }

    /**
     * A whole-file command: it carries no results list, unlike the per-match command in
     * statusOfSelectedMatchesChangesWithItsReasonInTheAuditLogAndHistory. Any body other than
     * "true" gives false.
     */
    static boolean setStatusForFile(String path, ResultStatus status, ResultStatusReason reason, String custom)
            throws Exception {
        String command = "[{\"searchJobInstanceId\":\"" + instanceId + "\",\"otherSearchIds\":[],\"deviceId\":\""
                + deviceId + "\",\"filePath\":\"" + DIR + path + "\",\"subPath\":\"\",\"status\":"
                + status.ordinal() + ",\"reason\":" + reason.ordinal() + ",\"customReason\":\"" + custom + "\"}]";
        return Boolean.parseBoolean(postForm("/api/results/setstatusforfile", token,
                Map.of("username", ADMIN, "sentto", "", "commands", command)).body());
    }

    // ---- the jobs ----

    @Test
    void sliceGroupsTheResultsAsEachGroupingOffers() throws Exception {
        // Five leaves, one per match-bearing file. The two results without matches are not leaves.
        JsonObject byFile = slice(GroupBy.FILE, "");
        assertEquals(5, leaves(byFile.getAsJsonArray("dataPoints")).size(), byFile.toString());
        assertTrue(byFile.toString().contains(DIR + "orders.txt"), byFile.toString());
        JsonObject byDevice = slice(GroupBy.DEVICE, "");
        // All results come from the single registered device, so the DEVICE grouping has one
        // group.
        assertEquals(1, byDevice.getAsJsonArray("dataPoints").size(), byDevice.toString());
        JsonObject byPattern = slice(GroupBy.PATTERN, "");
        // Two groups: the regex and the keyword.
        assertEquals(2, byPattern.getAsJsonArray("dataPoints").size(), byPattern.toString());
    }

    @Test
    void subSliceListsTheRowsUnderOneGroup() throws Exception {
        // Only the key changes: it is set to pond.txt's full path, so the sub-slice holds just
        // that file's rows.
        String req = req(GroupBy.FILE.ordinal(), "").replace("\"key\":\"\"", "\"key\":\"" + DIR + "pond.txt\"");
        HttpResponse<String> r = postForm("/api/results/subslice", token, Map.of("req", req));
        assertEquals(200, r.statusCode(), r.body());
        List<JsonObject> ls = leaves(JsonParser.parseString(r.body()).getAsJsonArray());
        assertEquals(1, ls.size(), r.body());
        assertEquals("pond.txt", ls.get(0).get("fileName").getAsString());
    }

    @Test
    void eventByIdGivesOneMatchInTheGroupingsShape() throws Exception {
        // Uses the id of orders.txt's only match. An id with no event gets 204 instead of 200.
        long id = leaf("orders.txt").get("id").getAsLong();
        HttpResponse<String> r = postForm("/api/results/geteventbyid", token,
                Map.of("eventId", "" + id, "groupby", "" + GroupBy.FILE.ordinal(), "isRetrieval", "false"));
        assertEquals(200, r.statusCode(), r.body());
        List<JsonObject> ls = leaves(JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("children"));
        assertEquals(1, ls.size(), r.body());
        assertEquals(id, ls.get(0).get("id").getAsLong());
        assertEquals(204, postForm("/api/results/geteventbyid", token,
                Map.of("eventId", "987654321", "groupby", "0", "isRetrieval", "false")).statusCode());
    }

    @Test
    void unprocessableAndPasswordProtectedFilesAreListedAndCounted() throws Exception {
        // Two: the unprocessable result and the password-protected result. The same count holds
        // for the device, and an unknown device id gives "0".
        assertEquals("2", get("/api/results/unprocessablecounttask/" + instanceId, token).body());
        assertEquals("2", get("/api/results/unprocessablecount/" + instanceId + "/" + deviceId, token).body());
        assertEquals("0", get("/api/results/unprocessablecount/" + instanceId + "/other", token).body());
        // The field named taskTemplateId takes the instance id here. The filter "locked" keeps
        // locked.docx and drops broken.docx.
        String filter = "{\"taskTemplateId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filter\":\"locked\",\"page\":0,\"size\":50}";
        HttpResponse<String> r = postForm("/api/results/unprocessable", token, Map.of("filter", filter));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("locked.docx") && !r.body().contains("broken.docx"), r.body());
    }

    @Test
    void statusOfSelectedMatchesChangesWithItsReasonInTheAuditLogAndHistory() throws Exception {
        // Takes the match as the slice served it and changes only its status and reason, then
        // sends it back in the command's results list.
        JsonObject match = leaf("both.txt").getAsJsonObject("result");
        match.addProperty("status", ResultStatus.RESOLVED_BY_USER.ordinal());
        match.addProperty("statusReason", ResultStatusReason.FALSE_MATCH.ordinal());
        String command = "[{\"searchJobInstanceId\":\"" + instanceId + "\",\"deviceId\":\"" + deviceId
                + "\",\"filePath\":\"" + DIR + "triage/both.txt\",\"subPath\":\"\",\"results\":[" + match
                + "],\"otherSearchIds\":[]}]";
        HttpResponse<String> r = postForm("/api/results/updatemultiplestatus", token,
                Map.of("username", ADMIN, "sentto", "", "commands", command));
        assertEquals("true", r.body());
        assertEquals(ResultStatus.RESOLVED_BY_USER.toString(), leaf("both.txt").get("displayStatus").getAsString());
        // the default format, Splunk's key=value pairs
        assertTrue(auditLine("both.txt", "FALSE_MATCH").contains("\"name=RESULT_STATUS_CHANGE\""));
        // The file's history names the admin who made the change.
        HttpResponse<String> h = postForm("/api/results/historybyfile", token,
                Map.of("deviceId", deviceId, "filePath", DIR + "triage/both.txt", "subPath", ""));
        assertEquals(200, h.statusCode(), h.body());
        assertTrue(h.body().contains(ADMIN), h.body());
    }

    @Test
    void statusForAWholeFileChangesWithACustomReasonInTheAuditLog() throws Exception {
        // The current format is saved and restored in finally. Otherwise the other audit test
        // would read ECS lines instead of the key=value pair it expects.
        String before = get("/api/admin/settings/auditformat", token).body();
        assertEquals("true", postForm("/api/admin/settings/auditformat", token,
                Map.of("format", "" + AuditLogFormat.ECS.ordinal())).body());
        try {
            assertTrue(setStatusForFile("triage/file.txt", ResultStatus.RESOLVED_BY_USER, ResultStatusReason.CUSTOM,
                    "moved to the vault"));
            assertEquals(ResultStatus.RESOLVED_BY_USER.toString(), leaf("file.txt").get("displayStatus").getAsString());
            // in the format set: one ECS JSON object a line
            JsonObject line = JsonParser.parseString(auditLine("file.txt", "moved to the vault")).getAsJsonObject();
            // Each ECS line parses as a JSON object with an @timestamp field.
            assertTrue(line.has("@timestamp"), line.toString());
            assertTrue(line.toString().contains("\"customReason\":\"moved to the vault\""), line.toString());
        } finally {
            postForm("/api/admin/settings/auditformat", token, Map.of("format", before));
        }
    }

    @Test
    void anIgnoredDataPointLeavesTheSliceUnlessIgnoresAreShown() throws Exception {
        // The ignore is keyed by the pattern's display name, the encrypted matching text as
        // served, and the device. The finally block undoes it so pond.txt is listed again for the
        // other tests.
        JsonObject l = leaf("pond.txt");
        Map<String, String> form = Map.of("patternDisplayName", l.getAsJsonObject("result").get("patternDisplayName")
                .getAsString(), "matchingText", l.get("encMatchText").getAsString(), "deviceId", deviceId);
        assertEquals("true", postForm("/api/patterns/ignoredatapoint", token, form).body());
        try {
            // An ignored point stays in a slice that shows ignores, flagged isIgnored. It is
            // dropped only when showIgnore is false.
            assertTrue(leaf("pond.txt").get("isIgnored").getAsBoolean());
            String hidden = postForm("/api/results/get", token, Map.of("req", req(GroupBy.FILE.ordinal(), "")
                    .replace("\"showIgnore\":true", "\"showIgnore\":false"))).body();
            assertTrue(hidden.contains("orders.txt") && !hidden.contains("pond.txt"), hidden);
        } finally {
            postForm("/api/patterns/unignoredatapoint", token, form);
        }
    }

    // ---- the rules ----

    @Test
    void sliceFiltersByPathDeviceAndStatus() throws Exception {
        // The filter string is matched against paths: "triage" keeps both.txt and file.txt and
        // drops orders.txt.
        String byPath = slice(GroupBy.FILE, "triage").toString();
        assertTrue(byPath.contains("both.txt") && !byPath.contains("orders.txt"), byPath);
        // In the DEVICE grouping the filter also matches the host name: "rjhost" gives one group
        // and an unknown host none.
        assertEquals(1, slice(GroupBy.DEVICE, "rjhost").getAsJsonArray("dataPoints").size());
        assertEquals(0, slice(GroupBy.DEVICE, "no-such-host").getAsJsonArray("dataPoints").size());
        // Resolving resolved.txt takes it out of the FOUND slice and puts it in the
        // RESOLVED_BY_USER one, which the filter "filtered" narrows to that file.
        assertTrue(setStatusForFile("filtered/resolved.txt", ResultStatus.RESOLVED_BY_USER,
                ResultStatusReason.PROCESSED, ""));
        String found = slice(GroupBy.FILE, "", ResultStatus.FOUND).toString();
        assertTrue(found.contains("orders.txt") && !found.contains("resolved.txt"), found);
        String resolved = slice(GroupBy.FILE, "filtered", ResultStatus.RESOLVED_BY_USER).toString();
        assertTrue(resolved.contains("resolved.txt") && !resolved.contains("orders.txt"), resolved);
    }

    @Test
    void onlyAnAuditorSeesTheMatchedTextUnredacted() throws Exception {
        String suffix = deviceId.substring(0, 8);
        // Creates two non-admin users, the second an auditor. The suffix from the device id keeps
        // the names new on each run.
        for (boolean auditor : new boolean[] {false, true}) {
            String user = (auditor ? "rjaudit" : "rjbasic") + suffix;
            postJson("/api/users/sign-up", token, "{\"user\":\"" + user + "\",\"pass\":\"Pass#Rj12345\",\"hint\":\"h\","
                    + "\"isAdmin\":false,\"isAuditor\":" + auditor + "}");
        }
        String basic = login("rjbasic" + suffix, "Pass#Rj12345");
        String auditor = login("rjaudit" + suffix, "Pass#Rj12345");
        JsonObject l = leaf("orders.txt");
        // Served text is redacted: ZQ12345 appears as Z followed by six X's, and the plain value
        // appears nowhere in the leaf.
        assertEquals("the order number is ZXXXXXX for this month", l.get("matchText").getAsString());
        assertFalse(l.toString().contains("ZQ12345"), l.toString());
        String unredact = "/api/results/unredact/" + l.get("id").getAsLong();
        // A basic user and even the admin get 403 from unredact. Only the auditor gets the plain
        // match back.
        assertEquals(403, get(unredact, basic).statusCode());
        assertEquals(403, get(unredact, token).statusCode());
        assertEquals("ZQ12345", get(unredact, auditor).body());
    }
}
