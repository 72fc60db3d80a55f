package com.zenrelix.ascema.google.jobrunner.rest;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Workspace APIs as the agent calls them: it signs in as the service account on
 * behalf of a user of the domain (a JWT signed with the service account's key, exchanged at the
 * key's token URI for an access token, one per user kept until it expires) and calls the
 * Directory, Drive, Drive Labels, Gmail and Calendar APIs under the agent's GOOGLE_API_URL and
 * GOOGLE_LABELS_URL settings (Google's own hosts by default).
 */
public class GoogleRest {

    private static final Logger LOG = Logger.getLogger(GoogleRest.class.getName());

    /**
     * Every token asks for all of these scopes at once, as the single space-separated string the
     * JWT scope claim takes.
     */
    static final String SCOPES = String.join(" ",
            "https://www.googleapis.com/auth/admin.directory.user.readonly",
            "https://www.googleapis.com/auth/admin.directory.group.readonly",
            "https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/drive.labels.readonly",
            "https://mail.google.com/",
            "https://www.googleapis.com/auth/calendar.readonly");

    /**
     * One client is shared by all instances. Redirect.NORMAL follows redirects except from HTTPS
     * to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private final String domain;
    private final String serviceEmail;
    private final String adminEmail;
    private final String tokenUri;
    private final PrivateKey key;
    private final String apiUrl;
    private final String labelsUrl;
    /**
     * Per user: [0] the access token, [1] its expiry in epoch seconds as a decimal string. It is
     * read and written only inside the synchronized token().
     */
    private final Map<String, String[]> tokens = new HashMap<>();

    /**
     * @param cc Google credentials: the domain as host, the service account's e-mail as user, the
     * administrator's e-mail as password, the service account's JSON key as the second password
     * @throws GoogleException when the key can't be read
     */
    public GoogleRest(CloudCredentials cc) throws GoogleException {
        this.domain = cc.getHost();
        this.adminEmail = cc.getPwd();
        try {
            JSONObject keyJson = new JSONObject(cc.getPwd2());
            // An empty user falls back to the key's client_email, which optString gives as "" when
            // the key has none.
            this.serviceEmail = cc.getUser().isEmpty() ? keyJson.optString("client_email") : cc.getUser();
            this.tokenUri = keyJson.optString("token_uri", "https://oauth2.googleapis.com/token");
            // Strips the "-----BEGIN ...-----" and "-----END ...-----" lines and all whitespace,
            // leaving the base64 body. That body must be PKCS#8; other encodings fail in
            // generatePrivate.
            String pem = keyJson.getString("private_key").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            this.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException ex) {
            throw new GoogleException(0, "The service account key can't be read: " + ex.getMessage());
        }
        // The API addresses are read once here, so a later change to the settings reaches only new
        // instances.
        SettingsFile settings = SettingsFile.getInstance();
        this.apiUrl = settings.getGoogleApiUrl();
        this.labelsUrl = settings.getGoogleLabelsUrl();
    }

    // ---- signing in ----

    /**
     * An access token for acting as the user, asked for again when the kept one is about to
     * expire.
     */
    synchronized String token(String user) throws GoogleException {
        String[] kept = tokens.get(user);
        long now = System.currentTimeMillis() / 1000;
        // A kept token is reused only with more than 60 seconds left. With expiry 1000: at now 939
        // it is reused (1000 > 999); at now 940 a new one is asked for.
        if (kept != null && Long.parseLong(kept[1]) > now + 60) {
            return kept[0];
        }
        // JWT parts are base64url without padding.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        // sub is the user acted for, iss the service account, aud the token URI. The assertion is
        // valid for one hour from now.
        JSONObject claims = new JSONObject().put("iss", serviceEmail).put("sub", user).put("scope", SCOPES)
                .put("aud", tokenUri).put("iat", now).put("exp", now + 3600);
        String unsigned = header + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        String jwt;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key);
            // The signing input is base64url text joined by '.', so it is pure ASCII.
            sig.update(unsigned.getBytes(StandardCharsets.US_ASCII));
            jwt = unsigned + "." + b64.encodeToString(sig.sign());
        } catch (GeneralSecurityException ex) {
            throw new GoogleException(0, "Can't sign in: " + ex.getMessage());
        }
        String form = "grant_type=" + enc("urn:ietf:params:oauth:grant-type:jwt-bearer") + "&assertion=" + enc(jwt);
        HttpRequest req = HttpRequest.newBuilder(URI.create(tokenUri)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> r = send(req);
        // A body that isn't JSON gives an empty object, so the check below still reports the
        // status.
        JSONObject o = parse(r.body());
        if (r.statusCode() != 200 || !o.has("access_token")) {
            // The reason is error_description if present, else error, else "HTTP <status>".
            String reason = o.optString("error_description", o.optString("error", "HTTP " + r.statusCode()));
            throw new GoogleException(r.statusCode(), "Sign in as " + user + " failed: " + reason);
        }
        // The expiry counts from before the request was sent, so it errs early. A missing
        // expires_in is taken as 3600 seconds.
        tokens.put(user, new String[]{o.getString("access_token"), Long.toString(now + o.optLong("expires_in", 3600))});
        return o.getString("access_token");
    }

    // ---- HTTP ----

    static String enc(String s) {
        // UTF-8 form encoding: a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Only transport failures throw here, with code 0. Any HTTP status is returned for the caller
     * to judge.
     */
    private static HttpResponse<String> send(HttpRequest req) throws GoogleException {
        try {
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            throw new GoogleException(0, "No connection to " + req.uri().getHost() + ": " + ex.getMessage());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the calling thread or executor still sees it.
            Thread.currentThread().interrupt();
            throw new GoogleException(0, "Interrupted");
        }
    }

    /**
     * Any body that isn't a JSON object, an empty one included, gives an empty object. Callers
     * then see every field as missing.
     */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Each request fetches its token here, so building one may itself POST to the token URI when
     * the kept token is near expiry.
     */
    private HttpRequest.Builder request(String url, String user) throws GoogleException {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + token(user));
    }

    /**
     * Sends the request; an answer that is not 2xx throws with Google's error message.
     */
    private byte[] call(HttpRequest req) throws GoogleException {
        try {
            HttpResponse<byte[]> r = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Only 2xx passes. If Google's error object has no message, the exception carries an
            // empty message; with no error object at all it says "HTTP <status>".
            if (r.statusCode() / 100 != 2) {
                JSONObject o = parse(new String(r.body(), StandardCharsets.UTF_8));
                JSONObject err = o.optJSONObject("error");
                String msg = err != null ? err.optString("message") : "HTTP " + r.statusCode();
                LOG.log(Level.INFO, "{0} {1} answered {2} {3}", new Object[]{req.method(), req.uri(), r.statusCode(), msg});
                throw new GoogleException(r.statusCode(), msg);
            }
            return r.body();
        } catch (IOException ex) {
            throw new GoogleException(0, "No connection to " + req.uri().getHost() + ": " + ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new GoogleException(0, "Interrupted");
        }
    }

    public JSONObject getJson(String url, String user) throws GoogleException {
        // An empty answer, such as a 204, gives an empty object.
        return parse(new String(call(request(url, user).GET().build()), StandardCharsets.UTF_8));
    }

    public byte[] getBytes(String url, String user) throws GoogleException {
        return call(request(url, user).GET().build());
    }

    JSONObject sendJson(String method, String url, String user, JSONObject body) throws GoogleException {
        // A null body sends no body, but the JSON Content-Type header is still set.
        HttpRequest.BodyPublisher p = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString());
        return parse(new String(call(request(url, user).header("Content-Type", "application/json")
                .method(method, p).build()), StandardCharsets.UTF_8));
    }

    /**
     * Every item of a paged list: the url (with its query) is asked again with each answer's
     * nextPageToken until there is none.
     */
    List<JSONObject> listAll(String url, String user, String field) throws GoogleException {
        List<JSONObject> ret = new ArrayList<>();
        String page = null;
        do {
            // The token is appended with "&" when the url already has a query, otherwise with "?".
            String u = page == null ? url : url + (url.contains("?") ? "&" : "?") + "pageToken=" + enc(page);
            JSONObject o = getJson(u, user);
            JSONArray a = o.optJSONArray(field);
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    ret.add(a.getJSONObject(i));
                }
            }
            // A missing or empty nextPageToken ends the loop.
            page = o.optString("nextPageToken", null);
        } while (page != null && !page.isEmpty());
        return ret;
    }

    // ---- Directory ----

    private String directory() {
        return apiUrl + "/admin/directory/v1";
    }

    /**
     * The domain's users (primaryEmail, name.fullName, id), asked for as the administrator.
     */
    public List<JSONObject> getUsers() throws GoogleException {
        return listAll(directory() + "/users?domain=" + enc(domain) + "&maxResults=500", adminEmail, "users");
    }

    /**
     * One page of at most one user: what a connection test asks for.
     */
    public void checkConnection() throws GoogleException {
        // The result is discarded. Only the exception matters: sign-in as the administrator and
        // read access to the directory.
        getJson(directory() + "/users?domain=" + enc(domain) + "&maxResults=1", adminEmail);
    }

    /**
     * The domain's groups (email, name, id).
     */
    public List<JSONObject> getGroups() throws GoogleException {
        return listAll(directory() + "/groups?domain=" + enc(domain) + "&maxResults=200", adminEmail, "groups");
    }

    /**
     * The members (email, type) of a group.
     */
    public List<JSONObject> getGroupMembers(String groupKey) throws GoogleException {
        return listAll(directory() + "/groups/" + enc(groupKey) + "/members?maxResults=200", adminEmail, "members");
    }

    // ---- Drive Labels ----

    /**
     * The Drive labels of the domain (id, properties.title), asked for as the administrator.
     */
    public List<JSONObject> getDriveLabels() throws GoogleException {
        // Labels are asked for under GOOGLE_LABELS_URL, not GOOGLE_API_URL.
        return listAll(labelsUrl + "/v2/labels?view=LABEL_VIEW_FULL&pageSize=200", adminEmail, "labels");
    }
    // ---- Drive ----

    /**
     * The Drive API's address, e.g. for a file's confirm path: drive() + "/files/" + id.
     */
    public String drive() {
        return apiUrl + "/drive/v3";
    }

    /**
     * The files the user owns, not in the trash.
     */
    public List<JSONObject> getOwnedFiles(String user) throws GoogleException {
        // fields must name nextPageToken, or the answer omits it and listAll stops after the first
        // page.
        return listAll(drive() + "/files?pageSize=100&q=" + enc("'me' in owners and trashed = false")
                + "&fields=" + enc("nextPageToken,files(id,name,mimeType,webViewLink,createdTime,modifiedTime,size,version,owners,lastModifyingUser)"),
                user, "files");
    }

    /**
     * A stored file's content.
     */
    public byte[] getFileContent(String user, String fileId) throws GoogleException {
        return getBytes(drive() + "/files/" + enc(fileId) + "?alt=media", user);
    }

    /**
     * A native document, sheet or presentation exported as the given type.
     */
    public byte[] exportFile(String user, String fileId, String mimeType) throws GoogleException {
        return getBytes(drive() + "/files/" + enc(fileId) + "/export?mimeType=" + enc(mimeType), user);
    }

    /**
     * Who the file is shared with (id, type, role, emailAddress, displayName).
     */
    public List<JSONObject> getPermissions(String user, String fileId) throws GoogleException {
        // nextPageToken is in fields for the same reason as in getOwnedFiles.
        return listAll(drive() + "/files/" + enc(fileId) + "/permissions?fields="
                + enc("nextPageToken,permissions(id,type,role,emailAddress,displayName)"), user, "permissions");
    }

    public void deletePermission(String user, String fileId, String permissionId) throws GoogleException {
        call(request(drive() + "/files/" + enc(fileId) + "/permissions/" + enc(permissionId), user).DELETE().build());
    }

    /**
     * Shares the file again as the permission (type, role, emailAddress or domain) says, without
     * telling the people it is shared with.
     */
    public JSONObject createPermission(String user, String fileId, JSONObject permission) throws GoogleException {
        return sendJson("POST", drive() + "/files/" + enc(fileId) + "/permissions?sendNotificationEmail=false", user, permission);
    }

    /**
     * Where the user's Drive changes start from now.
     */
    public String getStartPageToken(String user) throws GoogleException {
        // A missing startPageToken throws JSONException, a RuntimeException, not a
        // GoogleException.
        return getJson(drive() + "/changes/startPageToken", user).getString("startPageToken");
    }

    /**
     * The Drive changes the user sees after the page token, every page of them; the token for the
     * next call is put into next[0].
     */
    public List<JSONObject> getChanges(String user, String pageToken, String[] next) throws GoogleException {
        List<JSONObject> ret = new ArrayList<>();
        String page = pageToken;
        // Follows nextPageToken until a page has none. next[0] keeps the value the caller put in
        // unless some page carries newStartPageToken. A failure midway throws, and everything
        // gathered so far is lost.
        while (page != null) {
            JSONObject o = getJson(drive() + "/changes?pageSize=100&pageToken=" + enc(page) + "&fields="
                    + enc("nextPageToken,newStartPageToken,changes(fileId,removed,file(id,name,mimeType,webViewLink,createdTime,modifiedTime,size,version,owners,lastModifyingUser,trashed))"),
                    user);
            JSONArray a = o.optJSONArray("changes");
            for (int i = 0; a != null && i < a.length(); i++) {
                ret.add(a.getJSONObject(i));
            }
            page = o.optString("nextPageToken", null);
            if (o.has("newStartPageToken")) {
                next[0] = o.getString("newStartPageToken");
            }
        }
        return ret;
    }

    /**
     * Puts the Drive label on the file, or takes it off.
     */
    public void modifyDriveLabel(String user, String fileId, String labelId, boolean remove) throws GoogleException {
        JSONObject mod = new JSONObject().put("labelId", labelId);
        if (remove) {
            mod.put("removeLabel", true);
        }
        // One modification per call, either adding or removing the label.
        sendJson("POST", drive() + "/files/" + enc(fileId) + "/modifyLabels", user,
                new JSONObject().put("labelModifications", new JSONArray().put(mod)));
    }

    // ---- Gmail ----

    public String gmail() {
        // Ends in "/": callers append the encoded user and then the resource.
        return apiUrl + "/gmail/v1/users/";
    }

    /**
     * The ids of the user's messages.
     */
    public List<JSONObject> getMessages(String user) throws GoogleException {
        return listAll(gmail() + enc(user) + "/messages?maxResults=100", user, "messages");
    }

    /**
     * A message as Gmail keeps it (format raw): its id, labelIds, internalDate and the RFC 822
     * message, base64url encoded, in raw.
     */
    public JSONObject getRawMessage(String user, String messageId) throws GoogleException {
        return getJson(gmail() + enc(user) + "/messages/" + enc(messageId) + "?format=raw", user);
    }

    /**
     * The id of the mailbox's latest change.
     */
    public String getHistoryId(String user) throws GoogleException {
        return getJson(gmail() + enc(user) + "/profile", user).getString("historyId");
    }

    /**
     * The ids of the messages added to the mailbox after the history id; the id to go on from is
     * put into next[0].
     */
    public List<String> getAddedMessages(String user, String historyId, String[] next) throws GoogleException {
        List<String> ret = new ArrayList<>();
        // Records are read in the order listed. next[0] becomes the id of the last one, and stays
        // as passed when there are none.
        for (JSONObject h : listAll(gmail() + enc(user) + "/history?historyTypes=messageAdded&startHistoryId=" + enc(historyId),
                user, "history")) {
            JSONArray added = h.optJSONArray("messagesAdded");
            for (int i = 0; added != null && i < added.length(); i++) {
                // An added entry without message or id throws JSONException.
                ret.add(added.getJSONObject(i).getJSONObject("message").getString("id"));
            }
            next[0] = h.optString("id", next[0]);
        }
        return ret;
    }

    /**
     * Sends the RFC 822 message from the user's mailbox.
     */
    public JSONObject sendMessage(String user, byte[] rfc822) throws GoogleException {
        return sendJson("POST", gmail() + enc(user) + "/messages/send", user,
                new JSONObject().put("raw", Base64.getUrlEncoder().encodeToString(rfc822)));
    }

    /**
     * The id of the user's Gmail label of that name, made when the user has none.
     */
    public String getOrCreateMailLabel(String user, String name) throws GoogleException {
        // Names are compared exactly, case included, and the first match wins.
        for (JSONObject l : listAll(gmail() + enc(user) + "/labels", user, "labels")) {
            if (name.equals(l.optString("name"))) {
                return l.getString("id");
            }
        }
        // The new label is shown in both the label list and the message list.
        return sendJson("POST", gmail() + enc(user) + "/labels", user, new JSONObject().put("name", name)
                .put("labelListVisibility", "labelShow").put("messageListVisibility", "show")).getString("id");
    }

    /**
     * Puts the label on the message, or takes it off.
     */
    public void modifyMessageLabel(String user, String messageId, String labelId, boolean remove) throws GoogleException {
        sendJson("POST", gmail() + enc(user) + "/messages/" + enc(messageId) + "/modify", user,
                new JSONObject().put(remove ? "removeLabelIds" : "addLabelIds", new JSONArray().put(labelId)));
    }

    // ---- Calendar ----

    public String getEventPath(String user, String eventId) {
        return apiUrl + "/calendar/v3/calendars/" + enc(user) + "/events/" + enc(eventId);
    }

    /**
     * The events of the user's primary calendar.
     */
    public List<JSONObject> getEvents(String user) throws GoogleException {
        // The user's address serves as the calendar id.
        return listAll(apiUrl + "/calendar/v3/calendars/" + enc(user) + "/events?maxResults=250", user, "items");
    }
}
