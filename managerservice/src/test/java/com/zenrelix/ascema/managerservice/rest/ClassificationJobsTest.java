/*
 * Drives the classification endpoints over real HTTP. The nested User sends each call with its
 * token and a cookie-keeping client, so successive calls share one server session and the model
 * being built in it. User builds the multipart and URL-encoded bodies and fails the test on any
 * non-200 answer. The static classes and names helpers turn JSON answers into ordered maps and
 * lists for comparison. One test follows a model from training through saving, reading back from
 * the classification folder, discarding and deleting; the other checks the refusals.
 */
package com.zenrelix.ascema.managerservice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.managercore.settings.WorkingFolder;
import com.zenrelix.ascema.managerservice.ManagerTestBase;
import com.zenrelix.ascema.managerservice.controllers.classification.StoreManagerInstance;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The document classification jobs of /api/classification through the running manager: classes
 * trained from example files, files checked against them and retrained, the model saved, listed,
 * discarded and deleted; then the error answers. The model under construction belongs to the HTTP
 * session, so each user here keeps its session cookie.
 */
class ClassificationJobsTest extends ManagerTestBase {

    /**
     * Three training texts for one class; ClassificationAgentJobsTest reuses them too.
     */
    static final String[] INVOICES = {
        "Invoice number 1001. Bill to: Acme Ltd. Item: consulting services, quantity 3, unit price 200, subtotal 600, VAT 20% 120, total amount due 720. Payment terms 30 days. Please pay to account 12345678.",
        "INVOICE No 2002 Date 3 March. Customer: Bright Widgets. Description: widget supplies, qty 10 at 15 each, subtotal 150, tax 30, total due 180. Payment due within 14 days by bank transfer.",
        "Tax invoice 3003. Billed to Harbour Cafe. Services: cleaning, 4 hours at 25 per hour, subtotal 100, VAT 20, amount due 120. Remit payment to sort code 01-02-03, invoice reference 3003."};
    static final String[] CVS = {
        "Curriculum vitae. Jane Smith. Profile: experienced software engineer. Work experience: 2015-2020 developer at Foo Corp. Education: BSc Computer Science, University of Leeds. Skills: Java, SQL. References available on request.",
        "CV of John Brown. Personal statement: motivated nurse with ten years of experience. Employment history: staff nurse, City Hospital 2012-2022. Education and qualifications: BSc Nursing. Hobbies: running, reading. Referees on request.",
        "Resume. Maria Garcia, teacher. Career summary: secondary school maths teacher. Experience: Head of maths 2018-present. Education: MA Education, PGCE. Skills: curriculum design, mentoring. Interests: chess."};
    /**
     * Not part of any training set: each is checked against the trained classes, and RECIPE is
     * expected to match neither and land under "unknown".
     */
    static final String NEW_INVOICE = "Invoice 4004 for Green Garden Ltd. Lawn mowing 5 visits at 40, subtotal 200, VAT 40, total amount due 240. Payment terms: 30 days.";
    static final String NEW_CV = "Curriculum vitae: Peter Jones, accountant. Experience: 2010-2023 senior accountant at Big Firm. Education: BA Accounting. Skills: Excel, auditing. References on request.";
    static final String RECIPE = "Chocolate cake recipe. Preheat the oven to 180 degrees. Mix flour, sugar, cocoa and eggs in a bowl, bake for 35 minutes and let it cool before icing.";

    /** A user of the classification jobs: a login and the HTTP session that holds its model. */
    static class User {

        final String token;
        /**
         * The CookieManager keeps the session cookie between calls, so what add builds is still
         * there for checktraining, retrain and save. A second User gets a separate session.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        User() throws Exception {
            // The token goes unchanged into the Authorization header of each request this user
            // sends.
            token = adminToken();
        }

        HttpResponse<String> send(String path, String contentType, String body) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + uiPort + "/api/classification/" + path))
                    .header("Authorization", token).POST(HttpRequest.BodyPublishers.ofString(body));
            if (contentType != null) {
                b.header("Content-Type", contentType);
            }
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Refusals still come back as 200, so callers read them from the isSuccess field of
            // the body rather than from the status.
            assertEquals(200, r.statusCode(), path + ": " + r.body());
            return r;
        }

        /** Posts the class name and text files (file name to text) as a multipart form. */
        JsonObject files(String path, String name, Map<String, String> files) throws Exception {
            // Each part starts with "--" plus this boundary and the body ends with "--" boundary
            // "--", all lines ending in CRLF as multipart requires.
            String b = "----classificationjobs";
            // The first part is the plain field "name"; each file follows as a "files" part
            // carrying its file name and a text/plain type.
            StringBuilder sb = new StringBuilder("--" + b + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n");
            for (Map.Entry<String, String> f : files.entrySet()) {
                sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"files\"; filename=\"")
                        .append(f.getKey()).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(f.getValue()).append("\r\n");
            }
            sb.append("--").append(b).append("--\r\n");
            return JsonParser.parseString(send(path, "multipart/form-data; boundary=" + b, sb.toString()).body()).getAsJsonObject();
        }

        /**
         * File names are prefix plus index: prefix "cv" with three texts gives cv0.txt, cv1.txt
         * and cv2.txt. The LinkedHashMap keeps that order, which the examples check relies on.
         */
        JsonObject add(String name, String prefix, String... texts) throws Exception {
            Map<String, String> files = new LinkedHashMap<>();
            for (int i = 0; i < texts.length; i++) {
                files.put(prefix + i + ".txt", texts[i]);
            }
            return files("add", name, files);
        }

        JsonObject retrain(String name, String... newFiles) throws Exception {
            StringBuilder nf = new StringBuilder();
            for (String f : newFiles) {
                // The separator is empty only before the first entry, so "a","b" becomes
                // {"name":"a"},{"name":"b"}.
                nf.append(nf.length() == 0 ? "" : ",").append("{\"name\":\"").append(f).append("\"}");
            }
            // oldFiles is always empty here, so this retrain only teaches the named files to the
            // class. The whole JSON travels URL-encoded in one form field, com.
            String com = "{\"templateName\":\"" + name + "\",\"oldFiles\":[],\"newFiles\":[" + nf + "]}";
            return JsonParser.parseString(send("retrain", "application/x-www-form-urlencoded",
                    "com=" + URLEncoder.encode(com, StandardCharsets.UTF_8)).body()).getAsJsonObject();
        }

        /**
         * A null name sends an empty body; the raw answer text, such as "true", "false" or a JSON
         * array, is returned.
         */
        String form(String path, String name) throws Exception {
            return send(path, "application/x-www-form-urlencoded", name == null ? ""
                    : "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).body();
        }
    }

    /** The file names under each class of a training result. */
    static Map<String, List<String>> classes(JsonObject result) {
        // Fails at once on an unsuccessful result, so expected refusals must read isSuccess
        // themselves instead of going through here.
        assertTrue(result.get("isSuccess").getAsBoolean(), result.toString());
        Map<String, List<String>> ret = new LinkedHashMap<>();
        // The result object maps each class name to an array of file objects; only their names are
        // kept, in the answer's order.
        for (Map.Entry<String, JsonElement> e : result.getAsJsonObject("result").entrySet()) {
            List<String> names = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(f -> names.add(f.getAsJsonObject().get("name").getAsString()));
            ret.put(e.getKey(), names);
        }
        return ret;
    }

    static List<String> names(String json) {
        List<String> ret = new ArrayList<>();
        JsonParser.parseString(json).getAsJsonArray().forEach(e -> ret.add(e.getAsString()));
        return ret;
    }

    @Test
    void classesAreTrainedCheckedRetrainedSavedListedDiscardedAndDeleted() throws Exception {
        User u = new User();
        // After the first add, the result names only the new class.
        assertEquals(List.of("invoices"), List.copyOf(classes(u.add("invoices", "inv", INVOICES)).keySet()));
        classes(u.add("cvs", "cv", CVS));

        Map<String, String> candidates = new LinkedHashMap<>();
        candidates.put("new-invoice.txt", NEW_INVOICE);
        candidates.put("new-cv.txt", NEW_CV);
        candidates.put("recipe.txt", RECIPE);
        // The three candidates are sorted among the classes trained so far. A file that fits none
        // is answered under "unknown".
        Map<String, List<String>> checked = classes(u.files("checktraining", "cvs", candidates));
        // Map.equals ignores key order, but each list must match exactly.
        assertEquals(Map.of("invoices", List.of("new-invoice.txt"), "cvs", List.of("new-cv.txt"),
                "unknown", List.of("recipe.txt")), checked);

        // the recipe, taught as a CV, moves from unknown to cvs
        assertEquals(Map.of("cvs", List.of("recipe.txt")), classes(u.retrain("cvs", "recipe.txt")));

        assertEquals("true", u.form("save", null));
        assertTrue(names(u.form("listnames", null)).containsAll(List.of("invoices", "cvs")));
        JsonObject cvs = null;
        // Keeps the last template named cvs, or null if none is listed, which assertNotNull then
        // catches.
        for (JsonElement e : JsonParser.parseString(u.form("listtemplates", null)).getAsJsonArray()) {
            cvs = "cvs".equals(e.getAsJsonObject().get("name").getAsString()) ? e.getAsJsonObject() : cvs;
        }
        assertNotNull(cvs);
        assertEquals(ADMIN, cvs.get("createdBy").getAsString());
        List<String> examples = new ArrayList<>();
        cvs.getAsJsonArray("examples").forEach(f -> examples.add(f.getAsJsonObject().get("name").getAsString()));
        assertEquals(List.of("cv0.txt", "cv1.txt", "cv2.txt", "recipe.txt"), examples);

        // the saved model is the one kept in the classification folder
        var saved = StoreManagerInstance.getInstance().getMgr().getMasterStore().classification();
        // A new StoreManager reads the model from the classification folder on disk. An equal
        // timestamp shows that the saved file is the model the manager holds.
        var read = new StoreManager(Path.of(WorkingFolder.getClassificationFolder())).getMasterStore().classification();
        assertEquals(saved.getTimestamp(), read.getTimestamp());
        // Four examples: cv0.txt to cv2.txt plus recipe.txt from the retrain.
        assertEquals(4, read.get("cvs").examples.size());
        assertEquals("invoices", read.classify(NEW_INVOICE));

        // an unsaved class is dropped by discardchanges
        classes(u.add("letters", "letter", "Dear Sir, thank you for your letter of the 4th. Yours faithfully, A. Clerk."));
        assertEquals("true", u.form("discardchanges", null));
        // Checking against letters is refused, so the discard removed the class from the session
        // and not only from the list.
        assertFalse(u.files("checktraining", "letters", Map.of("x.txt", NEW_CV)).get("isSuccess").getAsBoolean());
        assertFalse(names(u.form("listnames", null)).contains("letters"));

        assertEquals("true", u.form("delete", "cvs"));
        assertFalse(names(u.form("listnames", null)).contains("cvs"));
        // A second delete of the same name answers "false".
        assertEquals("false", u.form("delete", "cvs"));
        // With cvs deleted, the new invoice is still placed under invoices and is the only file in
        // the answer.
        assertEquals(Map.of("invoices", List.of("c.txt")), classes(u.files("checktraining", "invoices", Map.of("c.txt", NEW_INVOICE))));
    }

    @Test
    void wrongTrainingIsRefused() throws Exception {
        User u = new User();
        // A single example, so removing it in the retrain below would leave the class empty.
        classes(u.add("orders", "order", "Purchase order 77: 12 boxes of paper, deliver to stores by Friday."));
        // a retrain that leaves a class no examples, a class that is not there
        classes(u.files("checktraining", "orders", Map.of("order0.txt", "Order 78: 3 boxes of pens.")));
        // The only example is listed as an old file and no new file is given.
        String com = "{\"templateName\":\"orders\",\"oldFiles\":[{\"name\":\"order0.txt\"}],\"newFiles\":[]}";
        assertFalse(JsonParser.parseString(u.send("retrain", "application/x-www-form-urlencoded",
                "com=" + URLEncoder.encode(com, StandardCharsets.UTF_8)).body()).getAsJsonObject().get("isSuccess").getAsBoolean());
        // No class of this name exists, and no files are sent.
        assertFalse(u.retrain("nosuchclass").get("isSuccess").getAsBoolean());
        // a name in use, a file without words; a failed add discards the session's changes
        assertFalse(u.add("orders", "again", INVOICES[0]).get("isSuccess").getAsBoolean());
        assertFalse(u.add("blank", "blank", " ... ").get("isSuccess").getAsBoolean());
        // orders was only added in this session and never saved, so this refusal shows it went
        // with the discarded changes.
        assertFalse(u.files("checktraining", "orders", Map.of("x.txt", NEW_CV)).get("isSuccess").getAsBoolean());
    }
}
