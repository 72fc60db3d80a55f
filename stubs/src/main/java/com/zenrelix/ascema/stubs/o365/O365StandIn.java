/*
 * Serves the Microsoft identity platform's client-credentials token route and a set of Microsoft
 * Graph v1.0 calls on one loopback port, answering from a JSON seed held in memory. Each Graph
 * call must carry a bearer token from the token route; handle checks it, then route dispatches on
 * the decoded path segments. All requests run under one lock on the instance. Graph changes and
 * putFile and putMessage edit the seed objects in place, so later calls see them. A shared change
 * counter serves as the delta token, and nothing is kept once the process stops.
 */
package com.zenrelix.ascema.stubs.o365;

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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for Microsoft 365: the Microsoft identity platform's token endpoint (client
 * credentials grant) and the Microsoft Graph calls the agent's Microsoft 365 connector makes
 * (users, groups and members, drives and their items, delta, content, permissions and invites,
 * mail, its delta, attachments and categories, send mail, calendar events, OneNote pages, SharePoint
 * sites and their documents, chats, Teams channels and their messages, sensitivity labels). Both
 * are served on one loopback port: the sign-in base URL and the Graph base URL are the same.
 *
 * <p>It answers from a JSON seed given at its start:
 * <pre>
 * {"tenant": "...", "clientId": "...", "secret": "...",
 *  "users": [{"id", "displayName", "mail",
 *             "files": [{"name", "content" (text) or "contentBase64", "sharedWith": ["e-mail"...]}],
 *             "messages": [{"subject", "body", "from", "attachments": [{"name", "content"}]}],
 *             "events": [{"subject", "body"}], "notes": [{"title", "content"}],
 *             "masterCategories": [{"displayName", "color" (preset0 to preset24)}]}],
 *  "groups": [{"id", "displayName", "mail", "members": ["user id"...],
 *              "channels": [{"displayName", "messages": [{"body", "from" (user id)}]}]}],
 *  "sites": [{"id", "displayName", "owner" (user id), "files": [as a user's]}],
 *  "chats": [{"id", "topic", "members": ["user id"...], "messages": [{"body", "from" (user id)}]}],
 *  "labels": [{"id", "name", "description", "color", "tooltip", "isActive", "isAppliable", "hasProtection"}]}
 * </pre>
 * Changes its API makes (permissions removed and granted, categories set and added, mail sent) are kept
 * while it runs; {@link #putFile} changes a drive file as its user would, {@link #putMessage}
 * delivers a mail message.
 * Only the seed's tenant, application id and secret get a token; every Graph call needs one.
 * Lists come in pages ($top, and a nextLink with a $skiptoken).
 *
 * <p>Usage: {@code O365StandIn <seed.json> [port]} (port 0 or none: any free port); it prints
 * its base URL.
 */
public class O365StandIn {

    private static final int DEFAULT_PAGE = 100;

    private final HttpServer server;
    private final String tenant;
    private final String clientId;
    private final String secret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> users = new java.util.LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
    private final JsonArray labels;
    /** Drive items by drive id, each with its content and permissions. */
    private final Map<String, List<JsonObject>> drives = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private final List<JsonObject> sentMail = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> sites = new java.util.LinkedHashMap<>();
    private final Map<String, JsonObject> chats = new java.util.LinkedHashMap<>();
    /** Counts changes, so a delta link gives what changed after it was made. */
    private final AtomicLong changes = new AtomicLong();

    public O365StandIn(JsonObject seed, int port) throws IOException {
        tenant = seed.get("tenant").getAsString();
        clientId = seed.get("clientId").getAsString();
        secret = seed.get("secret").getAsString();
        labels = seed.has("labels") ? seed.getAsJsonArray("labels") : new JsonArray();
        for (JsonElement e : array(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            String id = u.get("id").getAsString();
            users.put(id, u);
            List<JsonObject> items = new CopyOnWriteArrayList<>();
            for (JsonElement f : array(u, "files")) {
                items.add(newItem(driveId(id), f.getAsJsonObject(), u));
            }
            drives.put(driveId(id), items);
            numberItems(u, "events", "event-" + id);
            numberItems(u, "notes", "page-" + id);
            int n = 0;
            for (JsonElement m : array(u, "messages")) {
                JsonObject msg = m.getAsJsonObject();
                msg.addProperty("id", "msg-" + id + "-" + (++n));
                msg.addProperty("change", changes.incrementAndGet());
                int a = 0;
                for (JsonElement att : array(msg, "attachments")) {
                    att.getAsJsonObject().addProperty("id", "att-" + (++a));
                }
            }
        }
        for (JsonElement e : array(seed, "groups")) {
            JsonObject g = e.getAsJsonObject();
            groups.put(g.get("id").getAsString(), g);
            int c = 0;
            for (JsonElement ch : array(g, "channels")) {
                JsonObject channel = ch.getAsJsonObject();
                channel.addProperty("id", "channel-" + g.get("id").getAsString() + "-" + (++c));
                int n = 0;
                for (JsonElement m : array(channel, "messages")) {
                    m.getAsJsonObject().addProperty("id", "chmsg-" + c + "-" + (++n));
                }
            }
        }
        for (JsonElement e : array(seed, "sites")) {
            JsonObject site = e.getAsJsonObject();
            String id = site.get("id").getAsString();
            sites.put(id, site);
            List<JsonObject> items = new CopyOnWriteArrayList<>();
            for (JsonElement f : array(site, "files")) {
                items.add(newItem("drive-site-" + id, f.getAsJsonObject(), users.get(site.get("owner").getAsString())));
            }
            drives.put("drive-site-" + id, items);
        }
        for (JsonElement e : array(seed, "chats")) {
            JsonObject chat = e.getAsJsonObject();
            chats.put(chat.get("id").getAsString(), chat);
            numberItems(chat, "messages", "chatmsg-" + chat.get("id").getAsString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: O365StandIn <seed.json> [port]");
            System.exit(2);
        }
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        O365StandIn s = new O365StandIn(seed, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("Microsoft 365 stand-in on " + s.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of both the sign-in and the Graph calls, e.g. http://127.0.0.1:1234. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The mail sent through the Graph API, each as {"from", "message"}. */
    public List<JsonObject> getSentMail() {
        return List.copyOf(sentMail);
    }

    /** A user as the seed gave it, with the changes made since (messages' categories, Outlook categories). */
    public synchronized JsonObject getUser(String userId) {
        return users.get(userId).deepCopy();
    }

    /** The permissions a user's drive file has now. */
    public JsonArray getPermissions(String userId, String fileName) {
        for (JsonObject item : drives.get(driveId(userId))) {
            if (item.get("name").getAsString().equals(fileName)) {
                return item.getAsJsonArray("permissions").deepCopy();
            }
        }
        return new JsonArray();
    }

    /**
     * Writes a user's drive file, as the user would in OneDrive: a new file, or new content for
     * the one of that name (its sharing kept); it shows in the drive's delta from then on.
     */
    public synchronized void putFile(String userId, String name, String content) {
        List<JsonObject> items = drives.get(driveId(userId));
        for (JsonObject item : items) {
            if (item.get("name").getAsString().equals(name)) {
                byte[] c = content.getBytes(StandardCharsets.UTF_8);
                contents.put(item.get("id").getAsString(), c);
                item.addProperty("size", c.length);
                item.addProperty("lastModifiedDateTime", Instant.now().toString());
                item.addProperty("change", changes.incrementAndGet());
                return;
            }
        }
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("content", content);
        items.add(newItem(driveId(userId), f, users.get(userId)));
    }

    /**
     * Delivers a mail message to a user's inbox, with a text file attached when a name is given; it
     * shows in the inbox's delta from then on.
     */
    public synchronized void putMessage(String userId, String subject, String body, String attachmentName, String attachmentContent) {
        JsonObject user = users.get(userId);
        if (!user.has("messages")) {
            user.add("messages", new JsonArray());
        }
        JsonArray messages = user.getAsJsonArray("messages");
        JsonObject msg = new JsonObject();
        msg.addProperty("id", "msg-" + userId + "-" + (messages.size() + 1));
        msg.addProperty("subject", subject);
        msg.addProperty("body", body);
        JsonArray atts = new JsonArray();
        if (attachmentName != null) {
            JsonObject att = new JsonObject();
            att.addProperty("id", "att-1");
            att.addProperty("name", attachmentName);
            att.addProperty("content", attachmentContent);
            atts.add(att);
        }
        msg.add("attachments", atts);
        msg.addProperty("change", changes.incrementAndGet());
        messages.add(msg);
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static void numberItems(JsonObject o, String name, String prefix) {
        int n = 0;
        for (JsonElement e : array(o, name)) {
            e.getAsJsonObject().addProperty("id", prefix + "-" + (++n));
        }
    }

    private static JsonObject byId(JsonObject o, String name, String id) {
        for (JsonElement e : array(o, name)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String driveId(String userId) {
        return "drive-" + userId;
    }

    private JsonObject newItem(String driveId, JsonObject f, JsonObject owner) {
        String id = "item-" + UUID.randomUUID();
        byte[] content = f.has("contentBase64") ? Base64.getDecoder().decode(f.get("contentBase64").getAsString())
                : f.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
        contents.put(id, content);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("name", f.get("name").getAsString());
        item.addProperty("size", content.length);
        item.addProperty("webUrl", "https://" + tenant + "-my.sharepoint.example/personal/" + owner.get("id").getAsString()
                + "/Documents/" + f.get("name").getAsString());
        String now = Instant.now().toString();
        item.addProperty("createdDateTime", now);
        item.addProperty("lastModifiedDateTime", now);
        JsonObject by = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("id", owner.get("id").getAsString());
        user.addProperty("displayName", owner.get("displayName").getAsString());
        user.addProperty("email", owner.get("mail").getAsString());
        by.add("user", user);
        item.add("createdBy", by);
        item.add("lastModifiedBy", by);
        JsonObject file = new JsonObject();
        // Every file reports application/octet-stream as its MIME type, whereas Graph reports a
        // type that follows from the file.
        file.addProperty("mimeType", "application/octet-stream");
        item.add("file", file);
        JsonObject parent = new JsonObject();
        parent.addProperty("driveId", driveId);
        parent.addProperty("path", "/drive/root:");
        item.add("parentReference", parent);
        JsonArray perms = new JsonArray();
        perms.add(permission("owner", owner.get("mail").getAsString()));
        for (JsonElement e : array(f, "sharedWith")) {
            perms.add(permission("write", e.getAsString()));
        }
        item.add("permissions", perms);
        item.addProperty("change", changes.incrementAndGet());
        return item;
    }

    private static JsonObject permission(String role, String email) {
        JsonObject p = new JsonObject();
        p.addProperty("id", "perm-" + UUID.randomUUID());
        JsonArray roles = new JsonArray();
        roles.add(role);
        p.add("roles", roles);
        JsonObject grantedTo = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("displayName", email);
        grantedTo.add("user", user);
        p.add("grantedToV2", grantedTo);
        return p;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.endsWith("/oauth2/v2.0/token") && method.equals("POST")) {
                token(ex, path);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any token this instance issued is accepted for every call, with no check of scopes
            // or application roles as Graph makes; tokens are also never expired.
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                error(ex, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
                return;
            }
            if (!path.startsWith("/v1.0/")) {
                error(ex, 404, "BadRequest", "Unsupported path " + path);
                return;
            }
            String[] p = path.substring("/v1.0/".length()).split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
            }
            route(ex, method, p, query);
        } catch (RuntimeException e) {
            error(ex, 500, "generalException", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p, Map<String, String> q) throws IOException {
        // A user segment that is not an id is matched case-insensitively against the seed's mail,
        // which doubles as the user principal name here; in Graph the two can differ.
        if (p.length > 1 && p[0].equals("users") && !users.containsKey(p[1])) {
            // a user is named by id or by user principal name (here the mail address)
            for (JsonObject u : users.values()) {
                if (u.get("mail").getAsString().equalsIgnoreCase(p[1])) {
                    p[1] = u.get("id").getAsString();
                }
            }
        }
        String base = getBaseUrl() + "/v1.0/" + String.join("/", p);
        if (method.equals("GET") && is(p, "users")) {
            page(ex, base, q, new ArrayList<>(users.values().stream().map(this::userJson).toList()));
        } else if (method.equals("GET") && is(p, "users", null) && users.containsKey(p[1])) {
            json(ex, 200, userJson(users.get(p[1])));
        } else if (method.equals("GET") && is(p, "groups")) {
            page(ex, base, q, new ArrayList<>(groups.values().stream().map(this::groupJson).toList()));
        } else if (method.equals("GET") && is(p, "groups", null, "members") && groups.containsKey(p[1])) {
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement id : array(groups.get(p[1]), "members")) {
                JsonObject u = userJson(users.get(id.getAsString()));
                u.addProperty("@odata.type", "#microsoft.graph.user");
                members.add(u);
            }
            page(ex, base, q, members);
        } else if (method.equals("GET") && is(p, "security", "informationProtection", "sensitivityLabels")) {
            List<JsonObject> ls = new ArrayList<>();
            labels.forEach(l -> ls.add(l.getAsJsonObject()));
            page(ex, base, q, ls);
        } else if (method.equals("GET") && is(p, "users", null, "drive") && users.containsKey(p[1])) {
            JsonObject d = new JsonObject();
            d.addProperty("id", driveId(p[1]));
            d.addProperty("driveType", "business");
            json(ex, 200, d);
        } else if (method.equals("GET") && is(p, "sites")) {
            List<JsonObject> ss = new ArrayList<>();
            for (JsonObject site : sites.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", site.get("id").getAsString());
                o.addProperty("displayName", site.get("displayName").getAsString());
                o.addProperty("webUrl", "https://" + tenant + ".sharepoint.example/sites/" + site.get("id").getAsString());
                ss.add(o);
            }
            page(ex, base, q, ss);
        } else if (method.equals("GET") && is(p, "sites", null, "drive") && sites.containsKey(p[1])) {
            JsonObject d = new JsonObject();
            d.addProperty("id", "drive-site-" + p[1]);
            d.addProperty("driveType", "documentLibrary");
            json(ex, 200, d);
        } else if (method.equals("PATCH") && is(p, "users", null, "events", null) && users.containsKey(p[1])
                && byId(users.get(p[1]), "events", p[3]) != null) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (body.has("categories")) {
                byId(users.get(p[1]), "events", p[3]).add("categories", body.getAsJsonArray("categories"));
            }
            // The updated event is answered with 204 and no body, whereas Graph answers a PATCH of
            // an event with 200 and the event.
            ex.sendResponseHeaders(204, -1);
        } else if (method.equals("GET") && p.length >= 3 && p[0].equals("users") && users.containsKey(p[1])
                && (is(p, "users", null, "events") || is(p, "users", null, "events", null))) {
            List<JsonObject> es = new ArrayList<>();
            for (JsonElement e : array(users.get(p[1]), "events")) {
                JsonObject ev = e.getAsJsonObject();
                if (p.length == 3 || ev.get("id").getAsString().equals(p[3])) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", ev.get("id").getAsString());
                    o.addProperty("subject", ev.get("subject").getAsString());
                    o.add("categories", ev.has("categories") ? ev.get("categories") : new JsonArray());
                    o.addProperty("webLink", "https://outlook.office365.example/calendar/item/" + ev.get("id").getAsString());
                    // Created and modified times here are the time of each request, not stored
                    // values, so they change from one call to the next, unlike in Graph.
                    o.addProperty("createdDateTime", Instant.now().toString());
                    o.addProperty("lastModifiedDateTime", Instant.now().toString());
                    JsonObject body = new JsonObject();
                    body.addProperty("contentType", "text");
                    body.addProperty("content", ev.get("body").getAsString());
                    o.add("body", body);
                    es.add(o);
                }
            }
            listOrOne(ex, base, q, es, p.length == 3);
        } else if (method.equals("GET") && p.length >= 4 && p[0].equals("users") && users.containsKey(p[1])
                && p[2].equals("onenote") && p[3].equals("pages") && p.length <= 6) {
            JsonObject page = p.length > 4 ? byId(users.get(p[1]), "notes", p[4]) : null;
            if (p.length == 6 && p[5].equals("content") && page != null) {
                byte[] c = ("<html><head><title>" + page.get("title").getAsString() + "</title></head><body><p>"
                        + page.get("content").getAsString() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/html");
                ex.sendResponseHeaders(200, c.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(c);
                }
                return;
            }
            List<JsonObject> ps = new ArrayList<>();
            for (JsonElement e : array(users.get(p[1]), "notes")) {
                JsonObject n = e.getAsJsonObject();
                if (p.length == 4 || n == page) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", n.get("id").getAsString());
                    o.addProperty("title", n.get("title").getAsString());
                    o.addProperty("createdDateTime", Instant.now().toString());
                    o.addProperty("lastModifiedDateTime", Instant.now().toString());
                    JsonObject links = new JsonObject();
                    JsonObject web = new JsonObject();
                    web.addProperty("href", "https://onenote.example/pages/" + n.get("id").getAsString());
                    links.add("oneNoteWebUrl", web);
                    o.add("links", links);
                    ps.add(o);
                }
            }
            listOrOne(ex, base, q, ps, p.length == 4);
        } else if (method.equals("GET") && is(p, "users", null, "chats") && users.containsKey(p[1])) {
            List<JsonObject> cs = new ArrayList<>();
            for (JsonObject chat : chats.values()) {
                if (array(chat, "members").contains(new com.google.gson.JsonPrimitive(p[1]))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", chat.get("id").getAsString());
                    o.addProperty("topic", chat.has("topic") ? chat.get("topic").getAsString() : null);
                    cs.add(o);
                }
            }
            page(ex, base, q, cs);
        } else if (method.equals("GET") && p.length >= 3 && p.length <= 4 && p[0].equals("chats") && chats.containsKey(p[1])
                && p[2].equals("messages")) {
            JsonObject chat = chats.get(p[1]);
            List<JsonObject> ms = new ArrayList<>();
            for (JsonElement e : array(chat, "messages")) {
                if (p.length == 3 || e.getAsJsonObject().get("id").getAsString().equals(p[3])) {
                    JsonObject o = channelMessageJson(p[1], chat, e.getAsJsonObject());
                    o.addProperty("webUrl", "https://teams.example/l/chat/" + p[1] + "/" + e.getAsJsonObject().get("id").getAsString());
                    ms.add(o);
                }
            }
            listOrOne(ex, base, q, ms, p.length == 3);
        } else if (method.equals("GET") && is(p, "users", null, "mailFolders", "inbox", "messages", "delta")
                && users.containsKey(p[1])) {
            // The delta token is the change counter's value when the link was made, not an opaque
            // Graph token. Every message whose stored change is above it is returned in a single
            // page with no nextLink, whatever $top asks.
            long after = q.containsKey("token") ? Long.parseLong(q.get("token")) : 0;
            long now = changes.get();
            List<JsonObject> changed = new ArrayList<>();
            for (JsonElement m : array(users.get(p[1]), "messages")) {
                if (m.getAsJsonObject().get("change").getAsLong() > after) {
                    changed.add(messageJson(users.get(p[1]), m.getAsJsonObject()));
                }
            }
            JsonObject o = pageOf(changed, changed.size() + 1, 0);
            o.addProperty("@odata.deltaLink", base + "?token=" + now);
            json(ex, 200, o);
        } else if (method.equals("GET") && is(p, "drives", null, "root", "delta") && drives.containsKey(p[1])) {
            delta(ex, p[1], q);
        } else if (p.length >= 4 && p[0].equals("drives") && p[2].equals("items") && drives.containsKey(p[1])) {
            JsonObject item = findItem(p[1], p[3]);
            if (item == null) {
                error(ex, 404, "itemNotFound", "The resource could not be found.");
            } else {
                driveItem(ex, method, p, item, base, q);
            }
        } else if (method.equals("GET") && is(p, "users", null, "messages") && users.containsKey(p[1])) {
            List<JsonObject> ms = new ArrayList<>();
            for (JsonElement m : array(users.get(p[1]), "messages")) {
                ms.add(messageJson(users.get(p[1]), m.getAsJsonObject()));
            }
            page(ex, base, q, ms);
        } else if (method.equals("GET") && is(p, "users", null, "messages", null) && users.containsKey(p[1])) {
            JsonObject m = findMessage(p[1], p[3]);
            if (m == null) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            } else {
                json(ex, 200, messageJson(users.get(p[1]), m));
            }
        } else if (method.equals("GET") && is(p, "users", null, "messages", null, "attachments") && users.containsKey(p[1])) {
            JsonObject m = findMessage(p[1], p[3]);
            if (m == null) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
                return;
            }
            List<JsonObject> as = new ArrayList<>();
            for (JsonElement a : array(m, "attachments")) {
                as.add(attachmentJson(a.getAsJsonObject()));
            }
            page(ex, base, q, as);
        } else if (method.equals("GET") && is(p, "users", null, "messages", null, "attachments", null)
                && users.containsKey(p[1])) {
            JsonObject m = findMessage(p[1], p[3]);
            JsonObject found = null;
            for (JsonElement a : m == null ? new JsonArray() : array(m, "attachments")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(p[5])) {
                    found = attachmentJson(a.getAsJsonObject());
                }
            }
            if (found == null) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            } else {
                json(ex, 200, found);
            }
        } else if (method.equals("PATCH") && is(p, "users", null, "messages", null) && users.containsKey(p[1])) {
            JsonObject m = findMessage(p[1], p[3]);
            if (m == null) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
                return;
            }
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (body.has("categories")) {
                m.add("categories", body.getAsJsonArray("categories"));
            }
            json(ex, 200, messageJson(users.get(p[1]), m));
        } else if (method.equals("GET") && is(p, "users", null, "outlook", "masterCategories") && users.containsKey(p[1])) {
            List<JsonObject> cs = new ArrayList<>();
            array(users.get(p[1]), "masterCategories").forEach(c -> cs.add(c.getAsJsonObject()));
            page(ex, base, q, cs);
        } else if (method.equals("POST") && is(p, "users", null, "outlook", "masterCategories") && users.containsKey(p[1])) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject user = users.get(p[1]);
            if (!user.has("masterCategories")) {
                user.add("masterCategories", new JsonArray());
            }
            for (JsonElement c : user.getAsJsonArray("masterCategories")) {
                if (c.getAsJsonObject().get("displayName").getAsString().equalsIgnoreCase(body.get("displayName").getAsString())) {
                    error(ex, 409, "ErrorDuplicateCategory", "A category of this name already exists.");
                    return;
                }
            }
            body.addProperty("id", UUID.randomUUID().toString());
            user.getAsJsonArray("masterCategories").add(body);
            json(ex, 201, body);
        } else if (method.equals("POST") && is(p, "users", null, "sendMail") && users.containsKey(p[1])) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (!body.has("message")) {
                error(ex, 400, "ErrorInvalidRequest", "No message");
                return;
            }
            JsonObject sent = new JsonObject();
            sent.addProperty("from", users.get(p[1]).get("mail").getAsString());
            sent.add("message", body.get("message"));
            sentMail.add(sent);
            ex.sendResponseHeaders(202, -1);
        } else if (method.equals("GET") && is(p, "teams", null, "channels") && groups.containsKey(p[1])) {
            List<JsonObject> cs = new ArrayList<>();
            for (JsonElement c : array(groups.get(p[1]), "channels")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.getAsJsonObject().get("id").getAsString());
                o.addProperty("displayName", c.getAsJsonObject().get("displayName").getAsString());
                cs.add(o);
            }
            page(ex, base, q, cs);
        } else if (method.equals("GET") && (p.length == 5 || p.length == 6) && is(java.util.Arrays.copyOf(p, 6), "teams", null, "channels", null,
                "messages", null) && groups.containsKey(p[1])) {
            JsonObject channel = null;
            for (JsonElement c : array(groups.get(p[1]), "channels")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(p[3])) {
                    channel = c.getAsJsonObject();
                }
            }
            if (channel == null) {
                error(ex, 404, "NotFound", "Channel not found");
                return;
            }
            List<JsonObject> ms = new ArrayList<>();
            for (JsonElement m : array(channel, "messages")) {
                if (p.length == 5 || m.getAsJsonObject().get("id").getAsString().equals(p[5])) {
                    ms.add(channelMessageJson(p[1], channel, m.getAsJsonObject()));
                }
            }
            if (p.length == 5) {
                page(ex, base, q, ms);
            } else if (ms.isEmpty()) {
                error(ex, 404, "NotFound", "Message not found");
            } else {
                json(ex, 200, ms.get(0));
            }
        } else {
            error(ex, 404, "BadRequest", "Unsupported " + method + " " + base);
        }
    }

    /** Whether the path is these segments; null matches any one segment. */
    private static boolean is(String[] p, String... segs) {
        if (p.length != segs.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (segs[i] != null && !segs[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private void token(HttpExchange ex, String path) throws IOException {
        String t = path.substring(1, path.indexOf('/', 1));
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!tenant.equals(t)) {
            tokenError(ex, 400, "invalid_request", "AADSTS90002: Tenant '" + t + "' not found.");
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            tokenError(ex, 400, "unsupported_grant_type", "AADSTS70003: The grant type is not supported.");
        } else if (!clientId.equals(form.get("client_id"))) {
            tokenError(ex, 400, "unauthorized_client", "AADSTS700016: Application with identifier '"
                    + form.get("client_id") + "' was not found in the directory.");
        } else if (!secret.equals(form.get("client_secret"))) {
            tokenError(ex, 401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
        } else {
            // The access token is a random UUID rather than the signed JWT the platform issues. It
            // stays valid for the life of the process, although expires_in says 3599 seconds.
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("token_type", "Bearer");
            o.addProperty("expires_in", 3599);
            o.addProperty("access_token", token);
            json(ex, 200, o);
        }
    }

    private void tokenError(HttpExchange ex, int code, String error, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        json(ex, code, o);
    }

    private void delta(HttpExchange ex, String driveId, Map<String, String> q) throws IOException {
        // As with mail, the token is a plain change count and $skiptoken a plain offset into the
        // changed list, where Graph uses opaque values. Deleted items never show, since no call
        // here removes a drive item.
        long after = q.containsKey("token") ? Long.parseLong(q.get("token")) : 0;
        long now = changes.get();
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject item : drives.get(driveId)) {
            if (item.get("change").getAsLong() > after) {
                changed.add(itemJson(item));
            }
        }
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : DEFAULT_PAGE;
        int skip = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : 0;
        JsonObject o = pageOf(changed, top, skip);
        String base = getBaseUrl() + "/v1.0/drives/" + driveId + "/root/delta";
        if (skip + top < changed.size()) {
            o.addProperty("@odata.nextLink", base + "?token=" + after + "&$top=" + top + "&$skiptoken=" + (skip + top));
        } else {
            o.addProperty("@odata.deltaLink", base + "?token=" + now);
        }
        json(ex, 200, o);
    }

    private void driveItem(HttpExchange ex, String method, String[] p, JsonObject item, String base,
            Map<String, String> q) throws IOException {
        if (method.equals("GET") && p.length == 4) {
            json(ex, 200, itemJson(item));
        } else if (method.equals("GET") && p.length == 5 && p[4].equals("content")) {
            byte[] c = contents.get(item.get("id").getAsString());
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The content is sent directly with 200, whereas Graph answers a content request with
            // a 302 redirect to a download URL.
            ex.sendResponseHeaders(200, c.length == 0 ? -1 : c.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(c);
            }
        } else if (method.equals("GET") && p.length == 5 && p[4].equals("permissions")) {
            List<JsonObject> ps = new ArrayList<>();
            item.getAsJsonArray("permissions").forEach(e -> ps.add(e.getAsJsonObject()));
            page(ex, base, q, ps);
        } else if (method.equals("DELETE") && p.length == 6 && p[4].equals("permissions")) {
            JsonArray perms = item.getAsJsonArray("permissions");
            for (int i = 0; i < perms.size(); i++) {
                JsonObject perm = perms.get(i).getAsJsonObject();
                if (perm.get("id").getAsString().equals(p[5])) {
                    if (perm.getAsJsonArray("roles").contains(new com.google.gson.JsonPrimitive("owner"))) {
                        error(ex, 403, "accessDenied", "The owner's permission cannot be removed.");
                        return;
                    }
                    perms.remove(i);
                    item.addProperty("change", changes.incrementAndGet());
                    ex.sendResponseHeaders(204, -1);
                    return;
                }
            }
            error(ex, 404, "itemNotFound", "Permission not found");
        } else if (method.equals("POST") && p.length == 5 && p[4].equals("invite")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String role = body.getAsJsonArray("roles").get(0).getAsString();
            List<JsonObject> added = new ArrayList<>();
            for (JsonElement r : body.getAsJsonArray("recipients")) {
                JsonObject perm = permission(role, r.getAsJsonObject().get("email").getAsString());
                item.getAsJsonArray("permissions").add(perm);
                added.add(perm);
            }
            item.addProperty("change", changes.incrementAndGet());
            json(ex, 200, pageOf(added, added.size() + 1, 0));
        } else {
            error(ex, 404, "BadRequest", "Unsupported " + method + " " + base);
        }
    }

    private JsonObject findItem(String driveId, String itemId) {
        for (JsonObject item : drives.get(driveId)) {
            if (item.get("id").getAsString().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    private JsonObject findMessage(String userId, String messageId) {
        for (JsonElement m : array(users.get(userId), "messages")) {
            if (m.getAsJsonObject().get("id").getAsString().equals(messageId)) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject attachmentJson(JsonObject att) {
        byte[] c = att.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
        JsonObject o = new JsonObject();
        o.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
        o.addProperty("id", att.get("id").getAsString());
        o.addProperty("name", att.get("name").getAsString());
        o.addProperty("contentType", "application/octet-stream");
        o.addProperty("size", c.length);
        o.addProperty("contentBytes", Base64.getEncoder().encodeToString(c));
        return o;
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.get("id").getAsString());
        o.addProperty("displayName", u.get("displayName").getAsString());
        o.addProperty("mail", u.get("mail").getAsString());
        // The user principal name is always the mail address here.
        o.addProperty("userPrincipalName", u.get("mail").getAsString());
        return o;
    }

    private JsonObject groupJson(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.get("id").getAsString());
        o.addProperty("displayName", g.get("displayName").getAsString());
        o.addProperty("mail", g.has("mail") ? g.get("mail").getAsString() : null);
        JsonArray opts = new JsonArray();
        if (g.has("channels")) {
            opts.add("Team");
        }
        o.add("resourceProvisioningOptions", opts);
        return o;
    }

    private JsonObject itemJson(JsonObject item) {
        JsonObject o = item.deepCopy();
        o.remove("permissions");
        o.remove("change");
        return o;
    }

    private JsonObject messageJson(JsonObject user, JsonObject m) {
        JsonObject o = new JsonObject();
        String id = m.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("subject", m.get("subject").getAsString());
        // receivedDateTime is the time of the request, not when the message arrived, so it differs
        // between calls.
        o.addProperty("receivedDateTime", Instant.now().toString());
        o.addProperty("hasAttachments", !array(m, "attachments").isEmpty());
        o.addProperty("webLink", "https://outlook.office365.example/owa/?ItemID=" + id);
        JsonObject body = new JsonObject();
        body.addProperty("contentType", "text");
        body.addProperty("content", m.get("body").getAsString());
        o.add("body", body);
        JsonObject from = new JsonObject();
        JsonObject addr = new JsonObject();
        addr.addProperty("address", m.has("from") ? m.get("from").getAsString() : user.get("mail").getAsString());
        from.add("emailAddress", addr);
        o.add("from", from);
        o.add("categories", m.has("categories") ? m.get("categories") : new JsonArray());
        return o;
    }

    private JsonObject channelMessageJson(String teamId, JsonObject channel, JsonObject m) {
        JsonObject o = new JsonObject();
        String id = m.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("createdDateTime", Instant.now().toString());
        o.addProperty("lastModifiedDateTime", Instant.now().toString());
        o.addProperty("webUrl", "https://teams.example/l/message/" + channel.get("id").getAsString() + "/" + id
                + "?groupId=" + teamId);
        JsonObject body = new JsonObject();
        body.addProperty("contentType", "text");
        body.addProperty("content", m.get("body").getAsString());
        o.add("body", body);
        JsonObject from = new JsonObject();
        JsonObject user = new JsonObject();
        JsonObject u = m.has("from") ? users.get(m.get("from").getAsString()) : null;
        user.addProperty("id", u == null ? "" : u.get("id").getAsString());
        user.addProperty("displayName", u == null ? "" : u.get("displayName").getAsString());
        from.add("user", user);
        o.add("from", from);
        return o;
    }

    private void listOrOne(HttpExchange ex, String base, Map<String, String> q, List<JsonObject> found, boolean list)
            throws IOException {
        if (list) {
            page(ex, base, q, found);
        } else if (found.isEmpty()) {
            error(ex, 404, "itemNotFound", "The resource could not be found.");
        } else {
            json(ex, 200, found.get(0));
        }
    }

    private void page(HttpExchange ex, String base, Map<String, String> q, List<JsonObject> all) throws IOException {
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : DEFAULT_PAGE;
        int skip = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : 0;
        JsonObject o = pageOf(all, top, skip);
        if (skip + top < all.size()) {
            // The nextLink's $skiptoken is the numeric offset of the next page, for example 100
            // after a first page of 100; Graph's skip tokens are opaque.
            o.addProperty("@odata.nextLink", base + "?$top=" + top + "&$skiptoken=" + (skip + top));
        }
        json(ex, 200, o);
    }

    private static JsonObject pageOf(List<JsonObject> all, int top, int skip) {
        JsonArray value = new JsonArray();
        for (int i = skip; i < Math.min(all.size(), skip + top); i++) {
            value.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("value", value);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> ret = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return ret;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            ret.put(k, v);
        }
        return ret;
    }

    private static void error(HttpExchange ex, int code, String errorCode, String message) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("code", errorCode);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        json(ex, code, o);
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
