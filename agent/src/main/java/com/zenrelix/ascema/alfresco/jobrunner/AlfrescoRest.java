/*
 * Wraps the repository's v1 REST and search APIs over one java.net.http client. Every call goes
 * through send, which adds the basic auth header built once from the credentials and turns any
 * non-2xx answer into an AlfrescoException carrying the status. json parses a body into a
 * JSONObject, and list and getModifiedSince page through results 100 at a time until the
 * repository reports no more items. The public methods build paths under CORE or SEARCH,
 * percent-encode ids with enc, and mostly return the "entry" object of the answer. Callers tell a
 * missing node apart by the exception's status 404.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Alfresco repository's public REST API (v1), with basic authentication. The repository's base
 * URL is the credentials' host (such as https://alfresco.example.com).
 */
public class AlfrescoRest {

    /**
     * Relative to the host; node, site, people, tag and aspect calls build on CORE, while
     * getModifiedSince posts its query to SEARCH.
     */
    static final String CORE = "/alfresco/api/-default-/public/alfresco/versions/1";
    static final String SEARCH = "/alfresco/api/-default-/public/search/versions/1/search";
    /**
     * Page size for list and getModifiedSince: each request asks for maxItems=100, and the next
     * page starts at skipCount plus the entries actually returned.
     */
    private static final int PAGE = 100;

    /**
     * One client serves all calls of this instance. Connecting may take 20 seconds, and redirects
     * are followed except from https to http, as Redirect.NORMAL does.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final String host;
    /**
     * The whole Authorization header value, computed once in the constructor and sent unchanged
     * with every request.
     */
    private final String auth;

    /**
     * An answer other than 2xx.
     */
    public static class AlfrescoException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * HTTP status of the failed answer; callers use it to treat 404 as absent, and the search
         * job uses it to tell 401 and 5xx apart.
         */
        private final int status;

        AlfrescoException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public AlfrescoRest(CloudCredentials cc) {
        this.host = cc.getHost();
        // Basic auth joins "user:password", encodes it as UTF-8 and then Base64; a user "a" with
        // password "b" gives "Basic YTpi".
        this.auth = "Basic " + Base64.getEncoder().encodeToString(
                (cc.getUser() + ":" + cc.getPwd()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A time as the repository gives it: ISO 8601, with an offset such as +0000 or Z.
     */
    public static Instant time(String s) {
        // Instant.parse handles a Z suffix. An offset written as +0000, without a colon, fails
        // there and is read by the fallback pattern, whose Z letter accepts that form. Input
        // matching neither pattern throws DateTimeParseException to the caller.
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException ex) {
            return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toInstant();
        }
    }

    public String getHost() {
        return host;
    }

    static String enc(String s) {
        // URLEncoder does form encoding, so a space becomes + and a literal + becomes %2B.
        // Swapping + for %20 afterwards gives path-safe encoding, so "/Guest Home" becomes
        // "%2FGuest%20Home".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private HttpResponse<byte[]> send(String method, String path, JSONObject body) throws IOException {
        // Each request may take 60 seconds and always asks for JSON. Host plus path must form a
        // valid URI, or URI.create throws IllegalArgumentException, which is reported below as a
        // bad address.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(host + path)).timeout(Duration.ofSeconds(60))
                .header("Authorization", auth).header("Accept", "application/json");
        // Content-Type is set only when a body is sent; GET and DELETE go out with no body.
        if (body != null) {
            b.header("Content-Type", "application/json");
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString()));
        HttpResponse<byte[]> r;
        try {
            r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the exception in an IOException, so the
            // calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", ex);
        } catch (IllegalArgumentException ex) {
            throw new IOException("bad repository address " + host, ex);
        }
        // Integer division puts every 2xx code at 2: 204/100 = 2 passes, while 404/100 = 4 fails.
        if (r.statusCode() / 100 != 2) {
            String text = new String(r.body(), StandardCharsets.UTF_8);
            String msg = "HTTP " + r.statusCode();
            try {
                // The repository's error JSON carries error.briefSummary, and the raw text stands
                // in when that field is missing. If the body is not JSON or lacks the error
                // object, the JSON library throws a RuntimeException and the message stays "HTTP
                // <status>".
                msg += ": " + new JSONObject(text).getJSONObject("error").optString("briefSummary", text);
            } catch (RuntimeException notJson) {
                // keeps the status alone
            }
            throw new AlfrescoException(r.statusCode(), msg);
        }
        return r;
    }

    JSONObject json(String method, String path, JSONObject body) throws IOException {
        byte[] b = send(method, path, body).body();
        // An empty body, such as a 204 answer has, becomes an empty object rather than a parse
        // failure.
        return b.length == 0 ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
    }

    /** Every entry of a paged list, following hasMoreItems. */
    List<JSONObject> list(String path) throws IOException {
        List<JSONObject> ret = new ArrayList<>();
        // Paging parameters join an existing query string with &, or else start one with ?. The
        // children path already has ?include=..., so it gets "&skipCount=0&maxItems=100".
        String sep = path.contains("?") ? "&" : "?";
        int skip = 0;
        while (true) {
            JSONObject l = json("GET", path + sep + "skipCount=" + skip + "&maxItems=" + PAGE, null)
                    .getJSONObject("list");
            JSONArray entries = l.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                ret.add(entries.getJSONObject(i).getJSONObject("entry"));
            }
            // Advances by the count actually received, so a short page still lines up the next
            // skipCount.
            skip += entries.length();
            // Stopping on an empty page as well as on hasMoreItems false keeps the loop finite if
            // the repository claims more items but sends none.
            if (entries.isEmpty() || !l.getJSONObject("pagination").optBoolean("hasMoreItems")) {
                return ret;
            }
        }
    }

    /** The signed-in person: the credentials work when this answers. */
    public JSONObject getMe() throws IOException {
        return json("GET", CORE + "/people/-me-", null).getJSONObject("entry");
    }

    public List<JSONObject> getAspects() throws IOException {
        return list(CORE + "/aspects");
    }

    /** The node at a path below the repository's root, empty when there is none. */
    public Optional<JSONObject> getNodeByPath(String path) throws IOException {
        try {
            // -root- with relativePath resolves the path below the repository root; include adds
            // path and aspectNames to the entry.
            return Optional.of(json("GET", CORE + "/nodes/-root-?include=path,aspectNames&relativePath="
                    + enc(path), null).getJSONObject("entry"));
        } catch (AlfrescoException ex) {
            // Only a 404 means the path is absent; any other failure, 401 included, is rethrown.
            if (ex.getStatus() == 404) {
                return Optional.empty();
            }
            throw ex;
        }
    }

    public JSONObject getNode(String id) throws IOException {
        return json("GET", CORE + "/nodes/" + enc(id) + "?include=path,aspectNames", null).getJSONObject("entry");
    }

    public List<JSONObject> getChildren(String id) throws IOException {
        return list(CORE + "/nodes/" + enc(id) + "/children?include=path,aspectNames");
    }

    public byte[] getContent(String id) throws IOException {
        // Returns the raw bytes of the node's content, not JSON, so this call uses send directly
        // instead of json.
        return send("GET", CORE + "/nodes/" + enc(id) + "/content", null).body();
    }

    public List<JSONObject> getSites() throws IOException {
        return list(CORE + "/sites");
    }

    /** The id of the site's document library folder. */
    public String getDocumentLibraryId(String siteId) throws IOException {
        return json("GET", CORE + "/sites/" + enc(siteId) + "/containers/documentLibrary", null)
                .getJSONObject("entry").getString("id");
    }

    /** Content nodes modified after the given time (ISO 8601), oldest first. */
    public List<JSONObject> getModifiedSince(String isoTime) throws IOException {
        List<JSONObject> ret = new ArrayList<>();
        int skip = 0;
        while (true) {
            // The query is rebuilt on each pass only to change paging.skipCount. The AFTS range
            // opened with < starts just after the given time and runs to MAX, for cm:content nodes
            // only, sorted by cm:modified ascending so that paging walks from oldest to newest.
            JSONObject q = new JSONObject()
                    .put("query", new JSONObject().put("language", "afts")
                            .put("query", "TYPE:\"cm:content\" AND cm:modified:<\"" + isoTime + "\" TO MAX]"))
                    .put("include", new JSONArray().put("path").put("aspectNames"))
                    .put("sort", new JSONArray().put(new JSONObject().put("type", "FIELD")
                            .put("field", "cm:modified").put("ascending", true)))
                    .put("paging", new JSONObject().put("skipCount", skip).put("maxItems", PAGE));
            JSONObject l = json("POST", SEARCH, q).getJSONObject("list");
            JSONArray entries = l.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                ret.add(entries.getJSONObject(i).getJSONObject("entry"));
            }
            skip += entries.length();
            // Same stopping rule as list: an empty page or hasMoreItems false ends the loop.
            if (entries.isEmpty() || !l.getJSONObject("pagination").optBoolean("hasMoreItems")) {
                return ret;
            }
        }
    }

    public List<String> getTags(String id) throws IOException {
        List<String> ret = new ArrayList<>();
        for (JSONObject t : list(CORE + "/nodes/" + enc(id) + "/tags")) {
            ret.add(t.getString("tag"));
        }
        return ret;
    }

    public void addTag(String id, String tag) throws IOException {
        // Adds one tag; the answer's entry is not read.
        json("POST", CORE + "/nodes/" + enc(id) + "/tags", new JSONObject().put("tag", tag));
    }

    public void removeTag(String id, String tag) throws IOException {
        for (JSONObject t : list(CORE + "/nodes/" + enc(id) + "/tags")) {
            // Tags are matched ignoring case and deleted by their own tag id, not by their text.
            // Every case variant of the tag is therefore removed, with one DELETE each, after a
            // single listing.
            if (t.getString("tag").equalsIgnoreCase(tag)) {
                send("DELETE", CORE + "/nodes/" + enc(id) + "/tags/" + enc(t.getString("id")), null);
            }
        }
    }

    /** Replaces the node's aspects with the given ones. */
    public void setAspects(String id, List<String> aspectNames) throws IOException {
        // Sends a PUT carrying only aspectNames; the list goes in whole, so an aspect left out of
        // it is one the node is asked to drop.
        json("PUT", CORE + "/nodes/" + enc(id), new JSONObject().put("aspectNames", new JSONArray(aspectNames)));
    }

    public JSONObject move(String id, String targetParentId) throws IOException {
        // Returns the moved node's entry from the answer body.
        return json("POST", CORE + "/nodes/" + enc(id) + "/move",
                new JSONObject().put("targetParentId", targetParentId)).getJSONObject("entry");
    }

    public JSONObject copy(String id, String targetParentId) throws IOException {
        // Returns the entry of the new copy, from the answer body.
        return json("POST", CORE + "/nodes/" + enc(id) + "/copy",
                new JSONObject().put("targetParentId", targetParentId)).getJSONObject("entry");
    }

    public void delete(String id) throws IOException {
        send("DELETE", CORE + "/nodes/" + enc(id), null);
    }
}
