/*
 * Serves an in-memory imitation of Google's service-account token endpoint and the Directory,
 * Drive Labels, Drive, Gmail and Calendar calls on one loopback HTTP port, built from the seed
 * read once in the constructor. Each request goes through handle. A POST to /token checks the
 * signed assertion in token and maps a new access token to the user it names. Other paths look up
 * that user and route to directory, drive, gmail, gmailHistory or the inline calendar branch. The
 * one counter ids numbers files, permissions, messages, labels, changes and history, so
 * startPageToken and historyId come from its current value. start must run before any call, and
 * editFile, driveLabelsOf, mailLabelsOf, sharingOf and getSentMail read and change the same maps
 * the HTTP side uses.
 */
package com.zenrelix.ascema.stubs.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for Google Workspace: Google's OAuth 2.0 token endpoint for a service account with
 * domain-wide delegation (a JWT bearer assertion signed with the service account's key) and the
 * calls the agent's Google Workspace connector makes to the Directory API (users, groups and their
 * members), the Drive Labels API, Drive (files with owners, content and export, permissions,
 * labels, changes), Gmail (messages, raw, labels, modify, send, history) and Calendar (events).
 * All are served on one loopback port under Google's own paths ({@code /token},
 * {@code /admin/directory/v1/...}, {@code /v2/labels}, {@code /drive/v3/...}, {@code /gmail/v1/...},
 * {@code /calendar/v3/...}).
 *
 * <p>It answers from a JSON seed given at its start:
 * <pre>
 * {"domain": "...", "serviceAccount": "...@....iam.gserviceaccount.com",
 *  "publicKey": "the service account key's public key, PEM (X.509 SubjectPublicKeyInfo)",
 *  "admin": "administrator's e-mail",
 *  "users": [{"id", "email", "name",
 *             "files": [{"name", "mimeType" (text/plain by default; a native type such as
 *                        application/vnd.google-apps.document is exported), "content",
 *                        "sharedWith": ["e-mail"...]}],
 *             "messages": [{"subject", "from", "body", "attachments": [{"name", "content"}]}],
 *             "events": [{"summary", "description"}]}],
 *  "groups": [{"id", "email", "name", "members": ["e-mail"...]}],
 *  "labels": [{"id", "title"}]}
 * </pre>
 * A token is given only for an assertion signed with the seed's key, issued by its service
 * account, for this token endpoint, not expired, on behalf of a user of the domain; every API call
 * needs one, and the Directory and Labels calls the administrator's; a user sees the Drive files
 * they own or that are shared with them, and only their own mail and calendar. Changes its API
 * makes (sharing, labels, mail sent) are kept while it runs, and so are the edits of
 * {@link #editFile}. Lists come in pages (maxResults or pageSize, and a nextPageToken).
 *
 * <p>Usage: {@code GoogleStandIn <seed.json> [port]} (port 0 or none: any free port); it prints
 * its base URL, which is also the token URI to put into the service account's key.
 */
public class GoogleStandIn {

    private final HttpServer server;
    private final String domain;
    private final String serviceAccount;
    private final String admin;
    private final PublicKey publicKey;
    /** The user each access token acts for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final JsonArray labels;
    /** Drive files by id, each with its owner, content and permissions. */
    private final Map<String, JsonObject> files = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    /** Drive's change log (seq, fileId) and Gmail's history (id, user, messageId), in order. */
    private final List<String[]> changes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<String[]> history = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<JsonObject> sentMail = new java.util.concurrent.CopyOnWriteArrayList<>();

    public GoogleStandIn(JsonObject seed, int port) throws IOException {
        domain = seed.get("domain").getAsString();
        serviceAccount = seed.get("serviceAccount").getAsString();
        admin = seed.get("admin").getAsString();
        try {
            String pem = seed.get("publicKey").getAsString().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (GeneralSecurityException ex) {
            throw new IOException("unreadable public key", ex);
        }
        for (JsonElement e : array(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            String email = u.get("email").getAsString();
            users.put(email, u);
            for (JsonElement f : array(u, "files")) {
                newFile(f.getAsJsonObject(), email);
            }
            for (JsonElement m : array(u, "messages")) {
                m.getAsJsonObject().addProperty("id", Long.toHexString(0x18c0000L + ids.incrementAndGet()));
                m.getAsJsonObject().addProperty("internalDate", System.currentTimeMillis());
            }
            for (JsonElement ev : array(u, "events")) {
                ev.getAsJsonObject().addProperty("id", "evt" + ids.incrementAndGet());
            }
        }
        for (JsonElement e : array(seed, "groups")) {
            groups.put(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject());
        }
        labels = seed.has("labels") ? seed.getAsJsonArray("labels") : new JsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: GoogleStandIn <seed.json> [port]");
            System.exit(2);
        }
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        GoogleStandIn s = new GoogleStandIn(seed, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("Google Workspace stand-in on " + s.getBaseUrl() + " (token URI " + s.getBaseUrl() + "/token)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of every call, e.g. http://127.0.0.1:1234. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * What a user's edit in Drive does: the file of that name gets the new content (a new
     * version).
     */
    public void editFile(String fileName, String content) {
        for (JsonObject f : files.values()) {
            if (f.get("name").getAsString().equals(fileName)) {
                synchronized (f) {
                    f.addProperty("content", content);
                    f.addProperty("version", f.get("version").getAsLong() + 1);
                    f.addProperty("modifiedTime", java.time.Instant.now().toString());
                }
                changed(f.get("id").getAsString());
            }
        }
    }

    /** The ids of the Drive labels on the file of that name. */
    public List<String> driveLabelsOf(String fileName) {
        List<String> ret = new ArrayList<>();
        for (JsonObject f : files.values()) {
            if (f.get("name").getAsString().equals(fileName) && f.has("labels")) {
                synchronized (f) {
                    f.getAsJsonArray("labels").forEach(l -> ret.add(l.getAsString()));
                }
            }
        }
        return ret;
    }

    /** The names of the Gmail labels on the user's messages of that subject. */
    public List<String> mailLabelsOf(String user, String subject) {
        List<String> ret = new ArrayList<>();
        JsonObject u = users.get(user);
        synchronized (u) {
            for (JsonElement e : array(u, "messages")) {
                JsonObject m = e.getAsJsonObject();
                if (subject.equals(m.has("subject") ? m.get("subject").getAsString() : "")) {
                    for (JsonElement id : array(m, "labelIds")) {
                        for (JsonElement l : array(u, "mailLabels")) {
                            if (l.getAsJsonObject().get("id").equals(id)) {
                                ret.add(l.getAsJsonObject().get("name").getAsString());
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /** Whom the Drive file of that name is shared with now (type:e-mail, or type for anyone). */
    public List<String> sharingOf(String fileName) {
        List<String> ret = new ArrayList<>();
        for (JsonObject f : files.values()) {
            if (f.get("name").getAsString().equals(fileName)) {
                synchronized (f) {
                    for (JsonElement e : f.getAsJsonArray("permissions")) {
                        JsonObject p = e.getAsJsonObject();
                        ret.add(p.get("type").getAsString() + (p.has("emailAddress") ? ":" + p.get("emailAddress").getAsString() : ""));
                    }
                }
            }
        }
        return ret;
    }

    private static JsonArray array(JsonObject o, String field) {
        return o.has(field) ? o.getAsJsonArray(field) : new JsonArray();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
                token(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (user == null) {
                error(ex, 401, "Request had invalid authentication credentials.");
                return;
            }
            if (path.startsWith("/admin/directory/v1/") || path.startsWith("/v2/labels")) {
                if (!user.equals(admin)) {
                    error(ex, 403, "Not Authorized to access this resource/api");
                    return;
                }
                if (path.startsWith("/v2/labels")) {
                    List<JsonElement> ls = new ArrayList<>();
                    for (JsonElement e : labels) {
                        JsonObject l = e.getAsJsonObject();
                        JsonObject o = new JsonObject();
                        o.addProperty("id", l.get("id").getAsString());
                        o.addProperty("name", "labels/" + l.get("id").getAsString());
                        JsonObject props = new JsonObject();
                        props.addProperty("title", l.get("title").getAsString());
                        o.add("properties", props);
                        ls.add(o);
                    }
                    page(ex, query, "pageSize", "labels", ls);
                    return;
                }
                directory(ex, path.substring("/admin/directory/v1".length()), query);
                return;
            }
            if (path.startsWith("/drive/v3/files")) {
                drive(ex, user, path.substring("/drive/v3/files".length()), query);
                return;
            }
            if (path.startsWith("/drive/v3/changes")) {
                drive(ex, user, path.substring("/drive/v3".length()), query);
                return;
            }
            String[] p = path.split("/");
            if (path.startsWith("/gmail/v1/users/") && p.length == 6 && (p[5].equals("profile") || p[5].equals("history"))) {
                gmailHistory(ex, user, URLDecoder.decode(p[4], StandardCharsets.UTF_8), p[5], query);
                return;
            }
            if (path.startsWith("/gmail/v1/users/") && p.length >= 6 && (p[5].equals("messages") || p[5].equals("labels"))) {
                gmail(ex, user, URLDecoder.decode(p[4], StandardCharsets.UTF_8), p, query);
                return;
            }
            if (path.startsWith("/calendar/v3/calendars/") && p.length >= 6 && p[5].equals("events")) {
                String owner = URLDecoder.decode(p[4], StandardCharsets.UTF_8);
                if (!owner.equals(user) && !owner.equals("primary")) {
                    error(ex, 403, "Forbidden");
                    return;
                }
                List<JsonElement> ret = new ArrayList<>();
                for (JsonElement e : array(users.get(user), "events")) {
                    JsonObject ev = e.getAsJsonObject().deepCopy();
                    ev.addProperty("htmlLink", "https://www.google.com/calendar/event?eid=" + ev.get("id").getAsString());
                    JsonObject org = new JsonObject();
                    org.addProperty("email", user);
                    ev.add("organizer", org);
                    if (p.length == 7 && ev.get("id").getAsString().equals(p[6])) {
                        json(ex, 200, ev);
                        return;
                    }
                    ret.add(ev);
                }
                if (p.length == 7) {
                    error(ex, 404, "Not Found");
                } else {
                    page(ex, query, "maxResults", "items", ret);
                }
                return;
            }
            error(ex, 404, "Not Found");
        } catch (RuntimeException e) {
            error(ex, 400, "Invalid request: " + e);
        }
    }

    /** Checks the service account's signed assertion and gives a token for the user it names. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            tokenError(ex, "unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type"));
            return;
        }
        String[] parts = form.getOrDefault("assertion", "").split("\\.");
        if (parts.length != 3) {
            tokenError(ex, "invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe");
            return;
        }
        Base64.Decoder b64 = Base64.getUrlDecoder();
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(b64.decode(parts[2]))) {
                tokenError(ex, "invalid_grant", "Invalid JWT Signature.");
                return;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            tokenError(ex, "invalid_grant", "Invalid JWT Signature.");
            return;
        }
        JsonObject claims = JsonParser.parseString(new String(b64.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        String sub = claims.has("sub") ? claims.get("sub").getAsString() : "";
        // Only iss, aud, exp and sub are checked, and any scope or iat claim goes unread, so an
        // assertion without a scope still gets a token; Google's endpoint requires a scope claim.
        if (!serviceAccount.equals(claims.get("iss").getAsString())) {
            tokenError(ex, "invalid_client", "The OAuth client was not found.");
        } else if (!(getBaseUrl() + "/token").equals(claims.get("aud").getAsString())
                || claims.get("exp").getAsLong() < now) {
            tokenError(ex, "invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe");
        } else if (!sub.equals(admin) && !users.containsKey(sub)) {
            tokenError(ex, "invalid_grant", "Invalid email or User ID");
        } else {
            String token = "ya29." + UUID.randomUUID();
            // Tokens stay valid until the server stops and their age is never checked, although
            // expires_in says 3599 seconds; Google's access tokens stop working after that time.
            tokens.put(token, sub);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("token_type", "Bearer");
            o.addProperty("expires_in", 3599);
            json(ex, 200, o);
        }
    }

    private void directory(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String[] p = path.substring(1).split("/");
        // A user or group list is accepted only with a matching domain parameter, so a list by
        // customer falls through to the 400 below; the Directory API also accepts customer there.
        if (p[0].equals("users") && p.length == 1 && domain.equals(query.get("domain"))) {
            List<JsonElement> ret = new ArrayList<>();
            for (JsonObject u : users.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", u.get("id").getAsString());
                o.addProperty("primaryEmail", u.get("email").getAsString());
                JsonObject name = new JsonObject();
                name.addProperty("fullName", u.get("name").getAsString());
                o.add("name", name);
                ret.add(o);
            }
            page(ex, query, "maxResults", "users", ret);
        } else if (p[0].equals("groups") && p.length == 1 && domain.equals(query.get("domain"))) {
            List<JsonElement> ret = new ArrayList<>();
            for (JsonObject g : groups.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", g.get("id").getAsString());
                o.addProperty("email", g.get("email").getAsString());
                o.addProperty("name", g.get("name").getAsString());
                ret.add(o);
            }
            page(ex, query, "maxResults", "groups", ret);
        } else if (p[0].equals("groups") && p.length == 3 && p[2].equals("members")) {
            JsonObject g = groups.get(URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            if (g == null) {
                error(ex, 404, "Resource Not Found: groupKey");
                return;
            }
            List<JsonElement> ret = new ArrayList<>();
            for (JsonElement m : array(g, "members")) {
                JsonObject o = new JsonObject();
                o.addProperty("email", m.getAsString());
                o.addProperty("type", groups.containsKey(m.getAsString()) ? "GROUP" : "USER");
                ret.add(o);
            }
            page(ex, query, "maxResults", "members", ret);
        } else {
            error(ex, 400, "Bad Request");
        }
    }

    // ---- Drive ----

    private JsonObject newFile(JsonObject seed, String owner) {
        JsonObject f = seed.deepCopy();
        String id = "f" + ids.incrementAndGet();
        f.addProperty("id", id);
        f.addProperty("owner", owner);
        if (!f.has("mimeType")) {
            f.addProperty("mimeType", "text/plain");
        }
        f.addProperty("version", 1);
        f.addProperty("modifiedTime", java.time.Instant.now().toString());
        JsonArray perms = new JsonArray();
        perms.add(permission(owner, "owner"));
        for (JsonElement w : array(seed, "sharedWith")) {
            perms.add(permission(w.getAsString(), "reader"));
        }
        f.remove("sharedWith");
        f.add("permissions", perms);
        files.put(id, f);
        return f;
    }

    private JsonObject permission(String email, String role) {
        JsonObject p = new JsonObject();
        p.addProperty("id", "p" + ids.incrementAndGet());
        p.addProperty("type", "user");
        p.addProperty("role", role);
        p.addProperty("emailAddress", email);
        JsonObject u = users.get(email);
        p.addProperty("displayName", u == null ? email : u.get("name").getAsString());
        return p;
    }

    private boolean canSee(JsonObject f, String user) {
        for (JsonElement p : f.getAsJsonArray("permissions")) {
            if (user.equals(p.getAsJsonObject().get("emailAddress").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The file as the Drive API gives it. */
    private JsonObject fileJson(JsonObject f) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "mimeType", "modifiedTime"}) {
            o.add(k, f.get(k));
        }
        o.addProperty("createdTime", f.get("modifiedTime").getAsString());
        o.addProperty("version", f.get("version").getAsString());
        boolean isNative = f.get("mimeType").getAsString().startsWith("application/vnd.google-apps.");
        o.addProperty("webViewLink", (isNative ? "https://docs.google.com/document/d/" : "https://drive.google.com/file/d/")
                + f.get("id").getAsString() + (isNative ? "/edit" : "/view"));
        if (!isNative) {
            o.addProperty("size", Long.toString(f.get("content").getAsString().getBytes(StandardCharsets.UTF_8).length));
        }
        JsonArray owners = new JsonArray();
        JsonObject owner = new JsonObject();
        owner.addProperty("emailAddress", f.get("owner").getAsString());
        owners.add(owner);
        o.add("owners", owners);
        o.add("lastModifyingUser", owner);
        return o;
    }

    private void changed(String fileId) {
        changes.add(new String[]{Long.toString(ids.incrementAndGet()), fileId});
    }

    /** The changes to the files the user sees, from the page token (a change's number) on. */
    private void driveChanges(HttpExchange ex, String user, Map<String, String> query) throws IOException {
        long from = Long.parseLong(query.get("pageToken"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        JsonArray a = new JsonArray();
        String next = null;
        for (String[] c : changes) {
            JsonObject f = files.get(c[1]);
            if (Long.parseLong(c[0]) < from || f == null || !canSee(f, user)) {
                continue;
            }
            if (a.size() == size) {
                next = c[0];
                break;
            }
            JsonObject o = new JsonObject();
            o.addProperty("fileId", c[1]);
            o.addProperty("removed", false);
            o.add("file", fileJson(f));
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("changes", a);
        if (next != null) {
            o.addProperty("nextPageToken", next);
        } else {
            o.addProperty("newStartPageToken", Long.toString(ids.get() + 1));
        }
        json(ex, 200, o);
    }

    private void drive(HttpExchange ex, String user, String path, Map<String, String> query) throws IOException {
        String[] p = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        if (p.length == 0) {
            // Of Drive's query language only the phrase 'me' in owners is recognized, and any
            // other q terms are ignored; Drive applies them.
            boolean owned = query.getOrDefault("q", "").contains("'me' in owners");
            List<JsonElement> ret = new ArrayList<>();
            for (JsonObject f : files.values()) {
                if (owned ? f.get("owner").getAsString().equals(user) : canSee(f, user)) {
                    ret.add(fileJson(f));
                }
            }
            page(ex, query, "pageSize", "files", ret);
            return;
        }
        if (p[0].equals("changes")) {
            if (p.length == 2 && p[1].equals("startPageToken")) {
                JsonObject o = new JsonObject();
                o.addProperty("startPageToken", Long.toString(ids.get() + 1));
                json(ex, 200, o);
            } else {
                driveChanges(ex, user, query);
            }
            return;
        }
        JsonObject f = files.get(p[0]);
        if (f == null || !canSee(f, user)) {
            error(ex, 404, "File not found: " + p[0] + ".");
            return;
        }
        boolean isNative = f.get("mimeType").getAsString().startsWith("application/vnd.google-apps.");
        byte[] content = f.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
        if (p.length == 1 && "media".equals(query.get("alt"))) {
            if (isNative) {
                error(ex, 403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
            } else {
                send(ex, 200, f.get("mimeType").getAsString(), content);
            }
        } else if (p.length == 1) {
            // The fields parameter is ignored and fileJson's fixed set is always returned; Drive
            // returns only the fields asked for, and a small default set when none are asked for.
            json(ex, 200, fileJson(f));
        } else if (p[1].equals("export")) {
            if (!isNative) {
                error(ex, 403, "Export only supports Docs Editors files.");
            } else {
                // The requested mimeType is only set as the response type, and the stored content
                // goes out unconverted; Drive converts the document into that format.
                send(ex, 200, query.getOrDefault("mimeType", "text/plain"), content);
            }
        } else if (p[1].equals("modifyLabels") && ex.getRequestMethod().equals("POST")) {
            if (!f.get("owner").getAsString().equals(user)) {
                error(ex, 403, "The user does not have sufficient permissions for this file.");
                return;
            }
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            synchronized (f) {
                if (!f.has("labels")) {
                    f.add("labels", new JsonArray());
                }
                for (JsonElement e : body.getAsJsonArray("labelModifications")) {
                    JsonObject m = e.getAsJsonObject();
                    JsonElement id = m.get("labelId");
                    boolean known = false;
                    for (JsonElement l : labels) {
                        known |= l.getAsJsonObject().get("id").equals(id);
                    }
                    if (!known) {
                        error(ex, 400, "Invalid label: " + id.getAsString());
                        return;
                    }
                    f.getAsJsonArray("labels").remove(id);
                    if (!(m.has("removeLabel") && m.get("removeLabel").getAsBoolean())) {
                        f.getAsJsonArray("labels").add(id);
                    }
                }
            }
            changed(f.get("id").getAsString());
            JsonObject o = new JsonObject();
            o.add("modifiedLabels", f.getAsJsonArray("labels").deepCopy());
            json(ex, 200, o);
        } else if (p[1].equals("permissions") && p.length == 2 && ex.getRequestMethod().equals("GET")) {
            List<JsonElement> ret = new ArrayList<>();
            f.getAsJsonArray("permissions").forEach(ret::add);
            page(ex, query, "pageSize", "permissions", ret);
        } else if (p[1].equals("permissions") && !f.get("owner").getAsString().equals(user)) {
            error(ex, 403, "The user does not have sufficient permissions for this file.");
        } else if (p[1].equals("permissions") && p.length == 2 && ex.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject perm = body.has("emailAddress") ? permission(body.get("emailAddress").getAsString(), body.get("role").getAsString())
                    : body.deepCopy();
            perm.addProperty("type", body.get("type").getAsString());
            if (!perm.has("id")) {
                perm.addProperty("id", "p" + ids.incrementAndGet());
            }
            synchronized (f) {
                f.getAsJsonArray("permissions").add(perm);
            }
            changed(f.get("id").getAsString());
            // No notification mail is sent and nothing is added to sentMail; Drive by default
            // e-mails a user whom a file is shared with.
            json(ex, 200, perm);
        } else if (p[1].equals("permissions") && p.length == 3 && ex.getRequestMethod().equals("DELETE")) {
            synchronized (f) {
                JsonArray perms = f.getAsJsonArray("permissions");
                for (int i = 0; i < perms.size(); i++) {
                    if (perms.get(i).getAsJsonObject().get("id").getAsString().equals(p[2])) {
                        perms.remove(i);
                        changed(f.get("id").getAsString());
                        send(ex, 204, "application/json", new byte[0]);
                        return;
                    }
                }
            }
            error(ex, 404, "Permission not found: " + p[2] + ".");
        } else {
            error(ex, 404, "Not Found");
        }
    }

    // ---- Gmail ----

    private void gmail(HttpExchange ex, String user, String mailbox, String[] p, Map<String, String> query) throws IOException {
        if (!mailbox.equals(user) && !mailbox.equals("me")) {
            error(ex, 403, "Delegation denied for " + user);
            return;
        }
        JsonArray messages = array(users.get(user), "messages");
        JsonObject u = users.get(user);
        // Only labels created through this API are listed, and the list is paged by maxResults;
        // Gmail's label list also holds system labels such as INBOX and is not paged.
        if (p[5].equals("labels")) {
            synchronized (u) {
                if (!u.has("mailLabels")) {
                    u.add("mailLabels", new JsonArray());
                }
                if (ex.getRequestMethod().equals("POST")) {
                    JsonObject l = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    l.addProperty("id", "Label_" + ids.incrementAndGet());
                    l.addProperty("type", "user");
                    u.getAsJsonArray("mailLabels").add(l);
                    json(ex, 200, l);
                } else {
                    List<JsonElement> ret = new ArrayList<>();
                    u.getAsJsonArray("mailLabels").forEach(ret::add);
                    page(ex, query, "maxResults", "labels", ret);
                }
            }
            return;
        }
        if (p.length == 8 && p[7].equals("modify") && ex.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement e : messages) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("id").getAsString().equals(p[6])) {
                    synchronized (u) {
                        if (!m.has("labelIds")) {
                            m.add("labelIds", new JsonArray());
                        }
                        for (JsonElement id : array(body, "removeLabelIds")) {
                            m.getAsJsonArray("labelIds").remove(id);
                        }
                        // Label ids are not checked against the user's mailLabels, so an unknown
                        // id is stored on the message; Gmail rejects it.
                        for (JsonElement id : array(body, "addLabelIds")) {
                            m.getAsJsonArray("labelIds").remove(id);
                            m.getAsJsonArray("labelIds").add(id);
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.add("id", m.get("id"));
                    o.add("labelIds", m.getAsJsonArray("labelIds").deepCopy());
                    json(ex, 200, o);
                    return;
                }
            }
            error(ex, 404, "Requested entity was not found.");
            return;
        }
        if (p.length == 7 && p[6].equals("send") && ex.getRequestMethod().equals("POST")) {
            String raw = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("raw").getAsString();
            json(ex, 200, send(user, new String(Base64.getUrlDecoder().decode(raw), StandardCharsets.UTF_8)));
            return;
        }
        if (p.length == 6) {
            List<JsonElement> ret = new ArrayList<>();
            for (JsonElement m : messages) {
                JsonObject o = new JsonObject();
                o.add("id", m.getAsJsonObject().get("id"));
                o.add("threadId", m.getAsJsonObject().get("id"));
                ret.add(o);
            }
            page(ex, query, "maxResults", "messages", ret);
            return;
        }
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            // A message is always given in raw form and the format parameter is ignored; Gmail
            // gives the full parsed form unless format=raw is asked for.
            if (m.get("id").getAsString().equals(p[6]) && p.length == 7) {
                JsonObject o = new JsonObject();
                o.add("id", m.get("id"));
                o.add("threadId", m.get("id"));
                o.addProperty("internalDate", m.get("internalDate").getAsString());
                o.addProperty("raw", Base64.getUrlEncoder().encodeToString(rfc822(m, user).getBytes(StandardCharsets.UTF_8)));
                json(ex, 200, o);
                return;
            }
        }
        error(ex, 404, "Requested entity was not found.");
    }

    /**
     * Sends the RFC 822 message: it is kept as sent, and put into the mailbox of each recipient
     * in the domain, as a message added to its history.
     */
    private JsonObject send(String from, String rfc822) {
        int end = rfc822.indexOf("\r\n\r\n");
        Map<String, String> headers = new HashMap<>();
        for (String line : rfc822.substring(0, Math.max(end, 0)).split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
        }
        String subject = headers.getOrDefault("subject", "");
        java.util.regex.Matcher enc = java.util.regex.Pattern.compile("=\\?UTF-8\\?B\\?(.*)\\?=").matcher(subject);
        if (enc.matches()) {
            subject = new String(Base64.getDecoder().decode(enc.group(1)), StandardCharsets.UTF_8);
        }
        String body = end < 0 ? "" : rfc822.substring(end + 4).trim();
        if ("base64".equalsIgnoreCase(headers.get("content-transfer-encoding"))) {
            body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("id", Long.toHexString(0x18c0000L + ids.incrementAndGet()));
        sent.addProperty("from", from);
        sent.addProperty("subject", subject);
        sent.addProperty("body", body);
        sent.addProperty("internalDate", System.currentTimeMillis());
        JsonArray to = new JsonArray();
        // Only To and Cc are read, so addresses in a Bcc header get no copy; Gmail delivers to Bcc
        // recipients and removes the header.
        for (String h : new String[]{"to", "cc"}) {
            for (String addr : headers.getOrDefault(h, "").split(",")) {
                if (!addr.isBlank()) {
                    to.add(addr.trim());
                }
            }
        }
        sent.add("to", to);
        sentMail.add(sent);
        for (JsonElement addr : to) {
            JsonObject u = users.get(addr.getAsString());
            if (u != null) {
                JsonObject copy = sent.deepCopy();
                copy.addProperty("id", Long.toHexString(0x18c0000L + ids.incrementAndGet()));
                synchronized (u) {
                    if (!u.has("messages")) {
                        u.add("messages", new JsonArray());
                    }
                    u.getAsJsonArray("messages").add(copy);
                }
                history.add(new String[]{Long.toString(ids.incrementAndGet()), addr.getAsString(), copy.get("id").getAsString()});
            }
        }
        JsonObject o = new JsonObject();
        o.add("id", sent.get("id"));
        o.add("threadId", sent.get("id"));
        return o;
    }

    /** The mail sent through the Gmail API, each as {"from", "to": [...], "subject", "body"}. */
    public List<JsonObject> getSentMail() {
        return List.copyOf(sentMail);
    }

    /** The mailbox's latest history id, or the messages added to it after the given one. */
    private void gmailHistory(HttpExchange ex, String user, String mailbox, String what, Map<String, String> query)
            throws IOException {
        if (!mailbox.equals(user) && !mailbox.equals("me")) {
            error(ex, 403, "Delegation denied for " + user);
            return;
        }
        if (what.equals("profile")) {
            JsonObject o = new JsonObject();
            o.addProperty("emailAddress", user);
            o.addProperty("historyId", Long.toString(ids.get()));
            json(ex, 200, o);
            return;
        }
        long from = Long.parseLong(query.get("startHistoryId"));
        List<JsonElement> ret = new ArrayList<>();
        // Only messages delivered by send appear here, and historyTypes and labelId are ignored;
        // Gmail's history also records label changes and deletions, including those made through
        // modify.
        for (String[] h : history) {
            if (Long.parseLong(h[0]) > from && h[1].equals(user)) {
                JsonObject msg = new JsonObject();
                msg.addProperty("id", h[2]);
                msg.addProperty("threadId", h[2]);
                JsonObject added = new JsonObject();
                added.add("message", msg);
                JsonArray a = new JsonArray();
                a.add(added);
                JsonObject rec = new JsonObject();
                rec.addProperty("id", h[0]);
                rec.add("messagesAdded", a);
                ret.add(rec);
            }
        }
        page(ex, query, "maxResults", "history", ret);
    }

    /** The message as Gmail keeps it: an RFC 822 message with its attachments. */
    private static String rfc822(JsonObject m, String to) {
        String b = "----=_Part_" + m.get("id").getAsString();
        StringBuilder s = new StringBuilder();
        s.append("From: ").append(m.has("from") ? m.get("from").getAsString() : to).append("\r\n");
        s.append("To: ").append(to).append("\r\n");
        s.append("Subject: ").append(m.has("subject") ? m.get("subject").getAsString() : "").append("\r\n");
        s.append("Message-ID: <").append(m.get("id").getAsString()).append("@mail.gmail.com>\r\n");
        s.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(b).append("\"\r\n\r\n");
        s.append("--").append(b).append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
                .append(m.has("body") ? m.get("body").getAsString() : "").append("\r\n");
        for (JsonElement e : array(m, "attachments")) {
            JsonObject a = e.getAsJsonObject();
            String name = a.get("name").getAsString();
            s.append("--").append(b).append("\r\nContent-Type: application/octet-stream; name=\"").append(name)
                    .append("\"\r\nContent-Disposition: attachment; filename=\"").append(name)
                    .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(a.get("content").getAsString().getBytes(StandardCharsets.UTF_8)))
                    .append("\r\n");
        }
        s.append("--").append(b).append("--\r\n");
        return s.toString();
    }

    /** One page of the list: pageToken is the index of its first item. */
    private static void page(HttpExchange ex, Map<String, String> query, String sizeParam, String field,
            List<JsonElement> all) throws IOException {
        // A page token here is the plain index of the page's first item; Google's page tokens are
        // opaque strings that a client passes back unchanged.
        int size = Integer.parseInt(query.getOrDefault(sizeParam, "100"));
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            a.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.add(field, a);
        if (from + size < all.size()) {
            o.addProperty("nextPageToken", Integer.toString(from + size));
        }
        json(ex, 200, o);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> ret = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return ret;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            ret.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return ret;
    }

    private static void tokenError(HttpExchange ex, String error, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        json(ex, 400, o);
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("code", status);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        json(ex, status, o);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
