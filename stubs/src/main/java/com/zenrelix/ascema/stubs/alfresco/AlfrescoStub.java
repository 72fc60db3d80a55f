package com.zenrelix.ascema.stubs.alfresco;

import com.google.gson.Gson;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an Alfresco Content Services repository: the parts of its public REST API (v1,
 * {@code /alfresco/api/-default-/public/...}) that the agent's Alfresco connector calls. The signed-in
 * person, the aspects with their parents, nodes by id or path, their children and content, sites and
 * their document libraries, a search for content modified after a time, tags, aspect changes, moves
 * and copies, and (as a user's upload would) a document's new content; every change is kept while
 * it runs. Every call needs basic authentication with the
 * user and password of the seed; others get 401.
 * <p>
 * Arguments: {@code <port> <seed.json>} (port 0 takes a free one; it prints {@code listening on URL}).
 * The seed: {@code {"user":..,"password":..,"aspects":[{"id","title","description","parentId"}],
 * "folders":["/Sites/finance/documentLibrary",..],"files":[{"path","content","owner","aspects"}]}};
 * paths are below Company Home, folders on the way are made. A site is a folder below /Sites.
 */
public final class AlfrescoStub {

    private static final String CORE = "/alfresco/api/-default-/public/alfresco/versions/1";
    private static final String SEARCH = "/alfresco/api/-default-/public/search/versions/1/search";

    private final String user;
    private final String password;
    private final JsonArray aspects;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, String> tagIds = new HashMap<>();
    private final Node root;

    static final class Node {
        String id = UUID.randomUUID().toString();
        String name;
        boolean folder;
        Node parent;
        byte[] content = new byte[0];
        String owner;
        Instant created = Instant.now();
        Instant modified = created;
        List<String> aspects = new ArrayList<>();
        List<String> tags = new ArrayList<>();
    }

    AlfrescoStub(JsonObject seed) {
        user = seed.get("user").getAsString();
        password = seed.get("password").getAsString();
        aspects = seed.has("aspects") ? seed.getAsJsonArray("aspects") : new JsonArray();
        root = new Node();
        root.name = "Company Home";
        root.folder = true;
        root.owner = "System";
        nodes.put(root.id, root);
        for (String f : new String[] {"/Sites", "/Shared", "/User Homes", "/Guest Home"}) {
            folder(f);
        }
        if (seed.has("folders")) {
            for (JsonElement f : seed.getAsJsonArray("folders")) {
                folder(f.getAsString());
            }
        }
        if (seed.has("files")) {
            for (JsonElement e : seed.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject();
                String path = f.get("path").getAsString();
                int cut = path.lastIndexOf('/');
                Node n = new Node();
                n.name = path.substring(cut + 1);
                n.parent = folder(path.substring(0, cut));
                n.content = f.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
                n.owner = f.has("owner") ? f.get("owner").getAsString() : user;
                if (f.has("aspects")) {
                    f.getAsJsonArray("aspects").forEach(a -> n.aspects.add(a.getAsString()));
                }
                nodes.put(n.id, n);
            }
        }
    }

    /** The folder at the path, made with the folders on its way when missing. */
    private Node folder(String path) {
        Node at = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            Node next = child(at, part);
            if (next == null) {
                next = new Node();
                next.name = part;
                next.folder = true;
                next.parent = at;
                next.owner = user;
                nodes.put(next.id, next);
            }
            at = next;
        }
        return at;
    }

    private Node child(Node parent, String name) {
        for (Node n : nodes.values()) {
            if (n.parent == parent && n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    private List<Node> children(Node parent) {
        List<Node> ret = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.parent == parent) {
                ret.add(n);
            }
        }
        return ret;
    }

    private static String pathOf(Node n) {
        return n.parent == null ? "/" + n.name : pathOf(n.parent) + "/" + n.name;
    }

    private JsonObject entry(Node n) {
        JsonObject e = new JsonObject();
        e.addProperty("id", n.id);
        e.addProperty("name", n.name);
        e.addProperty("nodeType", n.folder ? "cm:folder" : "cm:content");
        e.addProperty("isFolder", n.folder);
        e.addProperty("isFile", !n.folder);
        if (n.parent != null) {
            e.addProperty("parentId", n.parent.id);
        }
        e.addProperty("createdAt", n.created.toString());
        e.addProperty("modifiedAt", n.modified.toString());
        JsonObject by = new JsonObject();
        by.addProperty("id", n.owner);
        by.addProperty("displayName", n.owner);
        e.add("createdByUser", by);
        e.add("modifiedByUser", by);
        JsonArray as = new JsonArray();
        n.aspects.forEach(as::add);
        e.add("aspectNames", as);
        JsonObject path = new JsonObject();
        path.addProperty("name", n.parent == null ? "" : pathOf(n.parent));
        path.addProperty("isComplete", true);
        e.add("path", path);
        if (!n.folder) {
            JsonObject c = new JsonObject();
            // Only a .txt name gives text/plain here. Alfresco recognises many file extensions
            // when it sets the mime type.
            c.addProperty("mimeType", n.name.endsWith(".txt") ? "text/plain" : "application/octet-stream");
            c.addProperty("sizeInBytes", n.content.length);
            e.add("content", c);
        }
        return e;
    }

    private static JsonObject wrap(JsonElement entry) {
        JsonObject o = new JsonObject();
        o.add("entry", entry);
        return o;
    }

    private static JsonObject page(List<JsonElement> all, Map<String, String> q) {
        int skip = q.containsKey("skipCount") ? Integer.parseInt(q.get("skipCount")) : 0;
        int max = q.containsKey("maxItems") ? Integer.parseInt(q.get("maxItems")) : 100;
        JsonArray entries = new JsonArray();
        for (int i = skip; i < Math.min(all.size(), skip + max); i++) {
            entries.add(wrap(all.get(i)));
        }
        JsonObject pg = new JsonObject();
        pg.addProperty("count", entries.size());
        pg.addProperty("skipCount", skip);
        pg.addProperty("maxItems", max);
        pg.addProperty("totalItems", all.size());
        pg.addProperty("hasMoreItems", skip + max < all.size());
        JsonObject list = new JsonObject();
        list.add("pagination", pg);
        list.add("entries", entries);
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    static final class Answer extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Answer(int status, String summary) {
            super(summary);
            this.status = status;
        }
    }

    private Node node(String id) throws Answer {
        Node n = switch (id) {
            case "-root-" -> root;
            case "-shared-" -> folder("/Shared");
            case "-my-" -> folder("/User Homes/" + user);
            default -> nodes.get(id);
        };
        if (n == null) {
            throw new Answer(404, "The entity with id: " + id + " was not found");
        }
        return n;
    }

    private Node byPath(Node from, String relative) throws Answer {
        Node at = from;
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                at = child(at, part);
                if (at == null) {
                    throw new Answer(404, "The entity with relativePath: " + relative + " was not found");
                }
            }
        }
        return at;
    }

    private Node target(JsonObject body) throws Answer {
        Node t = node(body.get("targetParentId").getAsString());
        if (!t.folder) {
            throw new Answer(400, "The target is not a folder");
        }
        return t;
    }

    /** Answers one call: a JSON element, a byte[] of content, or null for 204. */
    synchronized Object handle(String method, String path, Map<String, String> q, byte[] raw) throws Answer {
        boolean putContent = method.equals("PUT") && path.endsWith("/content");
        String text = new String(raw, StandardCharsets.UTF_8);
        JsonObject body = putContent || text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (path.equals(SEARCH) && method.equals("POST")) {
            return search(body, q);
        }
        if (!path.startsWith(CORE + "/")) {
            throw new Answer(404, "Unknown path " + path);
        }
        String[] p = path.substring(CORE.length() + 1).split("/");
        String what = p[0];
        if (what.equals("people") && p.length == 2 && method.equals("GET")) {
            if (!p[1].equals("-me-") && !p[1].equals(user)) {
                throw new Answer(404, "No person " + p[1]);
            }
            JsonObject me = new JsonObject();
            me.addProperty("id", user);
            me.addProperty("displayName", user);
            return wrap(me);
        }
        if (what.equals("aspects") && p.length == 1 && method.equals("GET")) {
            List<JsonElement> all = new ArrayList<>();
            aspects.forEach(all::add);
            // Paging arguments are ignored here, so the list always starts at 0 and holds at most
            // 100 entries. Alfresco pages this list by skipCount and maxItems.
            return page(all, Map.of());
        }
        if (what.equals("sites")) {
            Node sites = folder("/Sites");
            if (p.length == 1 && method.equals("GET")) {
                List<JsonElement> all = new ArrayList<>();
                for (Node s : children(sites)) {
                    JsonObject e = new JsonObject();
                    e.addProperty("id", s.name);
                    e.addProperty("guid", s.id);
                    e.addProperty("title", s.name);
                    e.addProperty("visibility", "PUBLIC");
                    all.add(e);
                }
                return page(all, q);
            }
            if (p.length == 4 && p[2].equals("containers") && method.equals("GET")) {
                Node c = byPath(byPath(sites, p[1]), p[3]);
                JsonObject e = new JsonObject();
                e.addProperty("id", c.id);
                e.addProperty("folderId", c.name);
                return wrap(e);
            }
        }
        if (what.equals("nodes") && p.length >= 2) {
            Node n = node(p[1]);
            if (p.length == 2) {
                switch (method) {
                    case "GET":
                        return wrap(entry(q.containsKey("relativePath") ? byPath(n, q.get("relativePath")) : n));
                    case "PUT":
                        if (body.has("aspectNames")) {
                            n.aspects.clear();
                            body.getAsJsonArray("aspectNames").forEach(a -> n.aspects.add(a.getAsString()));
                        }
                        if (body.has("name")) {
                            n.name = body.get("name").getAsString();
                        }
                        n.modified = Instant.now();
                        return wrap(entry(n));
                    case "DELETE":
                        if (n == root) {
                            throw new Answer(403, "Cannot delete the root");
                        }
                        // Nodes are removed outright together with everything below them. Alfresco
                        // by default moves a deleted node to the trashcan.
                        nodes.values().removeIf(x -> pathOf(x).startsWith(pathOf(n) + "/"));
                        nodes.remove(n.id);
                        return null;
                    default:
                        break;
                }
            } else if (p.length == 3 && p[2].equals("children") && method.equals("GET")) {
                List<JsonElement> all = new ArrayList<>();
                children(n).forEach(c -> all.add(entry(c)));
                return page(all, q);
            } else if (p.length == 3 && p[2].equals("content") && method.equals("GET") && !n.folder) {
                return n.content;
            } else if (p.length == 3 && putContent && !n.folder) {
                // a user's upload of a new version: the document changes
                n.content = raw;
                n.modified = Instant.now();
                return wrap(entry(n));
            } else if (p.length == 3 && p[2].equals("move") && method.equals("POST")) {
                Node t = target(body);
                if (child(t, n.name) != null) {
                    throw new Answer(409, "Duplicate child name not allowed: " + n.name);
                }
                n.parent = t;
                return wrap(entry(n));
            } else if (p.length == 3 && p[2].equals("copy") && method.equals("POST")) {
                Node t = target(body);
                // Folders cannot be copied in this stub. Alfresco copies a folder along with its
                // contents.
                if (n.folder) {
                    throw new Answer(400, "Only files are copied here");
                }
                if (child(t, n.name) != null) {
                    throw new Answer(409, "Duplicate child name not allowed: " + n.name);
                }
                Node c = new Node();
                c.name = n.name;
                c.parent = t;
                c.content = n.content.clone();
                c.owner = user;
                c.aspects.addAll(n.aspects);
                nodes.put(c.id, c);
                return wrap(entry(c));
            } else if (p.length >= 3 && p[2].equals("tags")) {
                return tags(n, method, p, body, q);
            }
        }
        throw new Answer(405, method + " " + path + " is not supported here");
    }

    private Object tags(Node n, String method, String[] p, JsonObject body, Map<String, String> q) throws Answer {
        if (p.length == 3 && method.equals("GET")) {
            List<JsonElement> all = new ArrayList<>();
            for (String t : n.tags) {
                all.add(tag(t));
            }
            return page(all, q);
        }
        if (p.length == 3 && method.equals("POST")) {
            String t = body.get("tag").getAsString().toLowerCase();
            if (!n.tags.contains(t)) {
                n.tags.add(t);
            }
            return wrap(tag(t));
        }
        if (p.length == 4 && method.equals("DELETE")) {
            if (!n.tags.removeIf(t -> tagIds.get(t).equals(p[3]))) {
                throw new Answer(404, "The node has no tag " + p[3]);
            }
            return null;
        }
        throw new Answer(405, method + " on tags is not supported here");
    }

    private JsonObject tag(String t) {
        JsonObject e = new JsonObject();
        e.addProperty("id", tagIds.computeIfAbsent(t, x -> UUID.randomUUID().toString()));
        e.addProperty("tag", t);
        return e;
    }

    private static final Pattern MODIFIED_AFTER = Pattern.compile("cm:modified:<\"([^\"]+)\" TO MAX\\]");

    /** Content modified after the time the AFTS query gives, oldest first. */
    private JsonObject search(JsonObject body, Map<String, String> q) throws Answer {
        Matcher m = MODIFIED_AFTER.matcher(body.getAsJsonObject("query").get("query").getAsString());
        if (!m.find()) {
            throw new Answer(400, "Only a search for content modified after a time is supported here");
        }
        Instant after = Instant.parse(m.group(1));
        List<Node> hits = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (!n.folder && n.modified.isAfter(after)) {
                hits.add(n);
            }
        }
        hits.sort(Comparator.comparing(n -> n.modified));
        List<JsonElement> all = new ArrayList<>();
        hits.forEach(n -> all.add(entry(n)));
        Map<String, String> paging = new HashMap<>();
        if (body.has("paging")) {
            body.getAsJsonObject("paging").entrySet().forEach(e -> paging.put(e.getKey(), e.getValue().getAsString()));
        }
        return page(all, paging);
    }

    private boolean authorised(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String want = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
        return want.equals(h);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        String type = "application/json";
        try {
            if (!authorised(ex)) {
                throw new Answer(401, "Authentication failed");
            }
            Object a = handle(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    query(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes());
            if (a == null) {
                status = 204;
                out = new byte[0];
            } else if (a instanceof byte[] b) {
                status = 200;
                out = b;
                type = "application/octet-stream";
            } else {
                status = ex.getRequestMethod().equals("POST") && !a.toString().contains("\"list\"") ? 201 : 200;
                out = new Gson().toJson((JsonElement) a).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Answer a) {
            status = a.status;
            JsonObject err = new JsonObject();
            err.addProperty("statusCode", a.status);
            err.addProperty("briefSummary", a.getMessage());
            JsonObject o = new JsonObject();
            o.add("error", err);
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException bad) {
            status = 400;
            out = ("{\"error\":{\"statusCode\":400,\"briefSummary\":\"" + bad.getClass().getSimpleName() + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("arguments: <port> <seed.json>");
            System.exit(2);
        }
        AlfrescoStub stub = new AlfrescoStub(JsonParser.parseString(Files.readString(Path.of(args[1])))
                .getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::serve);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }
}
