package com.zenrelix.ascema.o365.jobrunner.rest;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Microsoft Graph over HTTP, signed in as the application with the client credentials grant: the
 * tenant id is the credentials' host, the application (client) id their user, the client secret
 * their password. The sign-in and Graph base URLs are the agent's settings O365_LOGIN_URL and
 * O365_GRAPH_URL, Microsoft's own hosts by default. The token is fetched again when it is about to
 * expire or Graph refuses it.
 */
public class GraphRest implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(GraphRest.class.getName());
    /**
     * The scope always names Microsoft's Graph host, whatever O365_GRAPH_URL is set to.
     */
    private static final String SCOPE = "https://graph.microsoft.com/.default";

    private final CloudCredentials credentials;
    private final String loginUrl;
    private final String graphUrl;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    private String token = null;
    private long tokenExpires = 0;

    public GraphRest(CloudCredentials credentials) {
        this.credentials = credentials;
        SettingsFile settings = SettingsFile.getInstance();
        this.loginUrl = stripSlash(settings.getO365LoginUrl());
        this.graphUrl = stripSlash(settings.getO365GraphUrl()) + "/v1.0";
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The tenant, as results and the manager's caches name it.
     */
    public String getTenant() {
        return credentials.getHost();
    }

    /**
     * Signs in, when not signed in or the token is about to expire.
     *
     * @throws GraphException with the identity platform's reason when the credentials are refused
     */
    public synchronized String signIn() throws GraphException {
        if (token != null && System.currentTimeMillis() < tokenExpires) {
            return token;
        }
        String url = loginUrl + "/" + enc(credentials.getHost()) + "/oauth2/v2.0/token";
        HttpPost post = new HttpPost(url);
        // The form is URL-encoded; a null user or password is sent as an empty value.
        post.setEntity(new StringEntity("client_id=" + enc(credentials.getUser()) + "&client_secret="
                + enc(credentials.getPwd()) + "&scope=" + enc(SCOPE) + "&grant_type=client_credentials",
                ContentType.APPLICATION_FORM_URLENCODED));
        Answer a = send(post);
        JSONObject o = a.json();
        if (a.code != 200) {
            throw new GraphException(a.code, o.optString("error_description", o.optString("error", "sign in failed")));
        }
        token = o.getString("access_token");
        // Treated as expiring 60 seconds early: expires_in 3600 gives a token used for 3540
        // seconds. An expires_in under 60 makes every call sign in again.
        tokenExpires = System.currentTimeMillis() + (o.optLong("expires_in", 3600) - 60) * 1000L;
        return token;
    }

    /**
     * A Graph path ("/users") or a full link Graph gave (a next or delta link), as a URL.
     */
    public String url(String pathOrLink) {
        // Anything starting with "http" is used as is, because next and delta links come back as
        // full URLs.
        return pathOrLink.startsWith("http") ? pathOrLink : graphUrl + pathOrLink;
    }

    public JSONObject get(String pathOrLink) throws GraphException {
        return ok(call(new HttpGet(url(pathOrLink)))).json();
    }

    public byte[] getBytes(String pathOrLink) throws GraphException {
        return ok(call(new HttpGet(url(pathOrLink)))).body;
    }

    /**
     * Every item of a list, following its next links.
     */
    public List<JSONObject> getAll(String pathOrLink) throws GraphException {
        List<JSONObject> ret = new ArrayList<>();
        forEachPage(pathOrLink, page -> {
            JSONArray value = page.getJSONArray("value");
            for (int i = 0; i < value.length(); i++) {
                ret.add(value.getJSONObject(i));
            }
        });
        return ret;
    }

    /**
     * Hands each page of a list to the consumer, following its next links.
     *
     * @return the last page, which holds a delta query's delta link
     */
    public JSONObject forEachPage(String pathOrLink, Consumer<JSONObject> consumer) throws GraphException {
        JSONObject page = get(pathOrLink);
        while (true) {
            // Each page is handed over before the next is fetched. If a later page fails, the
            // earlier pages have already been consumed.
            consumer.accept(page);
            String next = page.optString("@odata.nextLink", "");
            if (next.isEmpty()) {
                return page;
            }
            page = get(next);
        }
    }

    public JSONObject post(String path, JSONObject body) throws GraphException {
        HttpPost post = new HttpPost(url(path));
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return ok(call(post)).json();
    }

    public JSONObject patch(String path, JSONObject body) throws GraphException {
        HttpPatch patch = new HttpPatch(url(path));
        patch.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return ok(call(patch)).json();
    }

    public void delete(String path) throws GraphException {
        ok(call(new HttpDelete(url(path))));
    }

    private Answer call(HttpUriRequestBase req) throws GraphException {
        // signIn is synchronized, so threads sharing this client share one token.
        req.setHeader("Authorization", "Bearer " + signIn());
        req.setHeader("Accept", "application/json");
        Answer a = send(req);
        // A refused token is dropped and the request is sent once more with a new one. A second
        // 401 is returned as it is.
        if (a.code == 401) {
            // Cleared under the same lock as signIn, so it cannot interleave with a sign-in in
            // progress.
            synchronized (this) {
                token = null;
            }
            req.setHeader("Authorization", "Bearer " + signIn());
            a = send(req);
        }
        return a;
    }

    private static Answer ok(Answer a) throws GraphException {
        // Only 2xx passes. The message is Graph's error.message when the body has one, else "HTTP"
        // and the code.
        if (a.code < 200 || a.code >= 300) {
            JSONObject o = a.json();
            JSONObject err = o.optJSONObject("error");
            throw new GraphException(a.code, err == null ? "HTTP " + a.code : err.optString("message", "HTTP " + a.code));
        }
        return a;
    }

    /**
     * Any HTTP status comes back as an Answer. Only an I/O failure throws, with code 0, which
     * isNoConnection reports.
     */
    private Answer send(HttpUriRequestBase req) throws GraphException {
        try {
            return httpClient.execute(req, response -> {
                HttpEntity entity = response.getEntity();
                return new Answer(response.getCode(), entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
            });
        } catch (IOException ex) {
            throw new GraphException(0, "No connection to " + req.getRequestUri() + ": " + ex.getMessage());
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException ex) {
            // A failure to close is only logged.
            LOG.log(Level.FINE, ex.getMessage());
        }
    }

    private record Answer(int code, byte[] body) {

        JSONObject json() {
            // An empty or non-JSON body gives an empty object, so callers' optString defaults
            // apply and getString throws.
            if (body.length == 0) {
                return new JSONObject();
            }
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * A call Graph or the identity platform refused (code is the HTTP status), or one that got no
     * answer (code 0).
     */
    public static class GraphException extends Exception {

        private static final long serialVersionUID = 1L;
        private final int code;

        public GraphException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isNoConnection() {
            return code == 0;
        }
    }
}
