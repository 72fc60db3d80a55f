/*
 * Searches a Google Workspace domain for one job. run gets the credentials, builds one GoogleRest
 * and takes the users from chosenUsers. For each user it walks Drive files, Gmail messages and
 * calendar events, as the configuration switches them on, and checks isStopped between users and
 * between items. Drive files and messages are parsed through their caches into a CloudFileInfo,
 * events are built in memory, and every item ends in sendMatches. A GoogleException with status 0
 * ends the whole job; any other failure skips only that user's service or that one item.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.CloudFileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The search and retrieval job runner of a Google Workspace agent: for all or the chosen users
 * (and the members of the chosen groups) it searches each service the search's Google
 * configuration turns on: the files each user owns in Drive (native documents, spreadsheets and
 * presentations exported as text when the configuration asks for them), Gmail messages with their
 * attachments, and the events of the user's calendar. Each item is fetched, parsed and matched as
 * the endpoint search does; results carry the item's web link, its owner's e-mail as the user,
 * the area, the API path that fetches the item again (the confirm path) and, where the search has
 * actions for the area, the item's id. A retrieval job's results carry the item's content.
 */
public class GoogleSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(GoogleSearchJobRunner.class.getName());

    static final String FOLDER = "application/vnd.google-apps.folder";
    /** Native types, and what they are exported as. */
    static final Map<String, String> EXPORTS = Map.of(
            "application/vnd.google-apps.document", "text/plain",
            "application/vnd.google-apps.spreadsheet", "text/csv",
            "application/vnd.google-apps.presentation", "text/plain");

    /**
     * Protected so that a subclass for other job kinds reads the same switches; a null
     * configuration makes run fail at once.
     */
    protected final GoogleSearchConfiguration config;
    private final GoogleFileCache cache;
    private final GoogleMailCache mailCache;
    private final ExtensionMatcher extensionMatcher;

    public GoogleSearchJobRunner(WorkPackage wp, GoogleFileCache cache, GoogleMailCache mailCache, ActionsPerformedStore actionsStore, SimpleUndoStore undoStore, GooglePermissionsUndoStore permissionsUndoStore) {
        // Casts the job's command to SearchCommand, so this constructor serves search jobs only;
        // both the common filter and the Google configuration come from that command's config.
        this(wp, ((SearchCommand) wp.job().command()).getConfig().getCommonFilter(),
                ((SearchCommand) wp.job().command()).getConfig().getGoogle(), cache, mailCache);
    }

    /**
     * For a job of another kind (real time) that matches Google items as this one does.
     */
    protected GoogleSearchJobRunner(WorkPackage wp, SearchFilterCommon common, GoogleSearchConfiguration config,
            GoogleFileCache cache, GoogleMailCache mailCache) {
        // super has to run first: it sets searchCommon, which the extension matcher below is built
        // from.
        super(wp, common);
        this.config = config;
        this.cache = cache;
        this.mailCache = mailCache;
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = GoogleMonitor.getCurrentGoogleCredentials();
        // A missing configuration is reported with the same message as missing credentials.
        if (creds.isEmpty() || config == null) {
            notifyFailed(null, "No Google Workspace credentials set");
            return;
        }
        try {
            GoogleRest rest = new GoogleRest(creds.get());
            // Users are searched in the map's insertion order, and each user's services are all
            // finished before the next user starts.
            for (String user : chosenUsers(rest, config).keySet()) {
                if (isStopped()) {
                    break;
                }
                if (config.isSearchDrives()) {
                    searchDrive(rest, user);
                }
                if (config.isSearchMail()) {
                    searchMail(rest, user);
                }
                if (config.isSearchCalendar()) {
                    searchCalendar(rest, user);
                }
            }
            notifyDone(null);
        } catch (GoogleException ex) {
            LOG.log(Level.WARNING, "Search {0} failed: {1}", new Object[]{job.getDisplayName(), ex.getMessage()});
            // Status 0 means no HTTP answer came: an IO failure, an interrupt, an unreadable key
            // or a signing failure. So the base class is told the cloud can't be reached before
            // the job is failed.
            if (ex.getStatus() == 0) {
                onNoCloudConnection(ex.getMessage());
            }
            notifyFailed(null, ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Search " + job.getDisplayName() + " failed", ex);
            notifyFailed(null, String.valueOf(ex.getMessage()));
        } finally {
            // Runs however the try ends: after the loop finishes, after a stop, or after either
            // failure.
            executor.shutdownNow();
        }
    }

    /**
     * The users searched, by e-mail: all of the domain's, or the chosen ones and the members of
     * the chosen groups.
     */
    public static Map<String, String> chosenUsers(GoogleRest rest, GoogleSearchConfiguration config) throws GoogleException {
        // Keys are e-mails and values are Directory ids; an id may be empty, since optString is
        // used. The LinkedHashMap keeps the order in which users were added.
        Map<String, String> ret = new LinkedHashMap<>();
        // Searching all users asks the Directory for every user of the domain and ignores the
        // chosen users and groups.
        if (config.isSearchAllUsers()) {
            for (JSONObject u : rest.getUsers()) {
                ret.put(u.getString("primaryEmail"), u.optString("id"));
            }
            return ret;
        }
        for (CloudUser cu : config.getSpecificUsers()) {
            ret.put(cu.getEmail(), cu.getId());
        }
        // Members of the chosen groups are added only when the configuration does not search all
        // groups.
        if (!config.isSearchAllGroups()) {
            for (CloudGroup g : config.getSpecificGroups()) {
                // A group is addressed by its e-mail, or by its id when the e-mail is empty.
                for (JSONObject m : rest.getGroupMembers(g.getEmail().isEmpty() ? g.getId() : g.getEmail())) {
                    // Only members of type USER are added; member groups and other types are
                    // skipped, not expanded.
                    if ("USER".equals(m.optString("type"))) {
                        // putIfAbsent keeps an entry that is already there, so a user chosen
                        // directly, or met in an earlier group, keeps its first id.
                        ret.putIfAbsent(m.getString("email"), m.optString("id"));
                    }
                }
            }
        }
        return ret;
    }

    // ---- Drive ----

    private void searchDrive(GoogleRest rest, String user) throws GoogleException {
        List<JSONObject> files;
        try {
            files = rest.getOwnedFiles(user);
        } catch (GoogleException ex) {
            // Only a connection failure ends the job. Any other error, such as a user without
            // Drive, is logged and that user's Drive is skipped.
            if (ex.getStatus() == 0) {
                throw ex;
            }
            LOG.log(Level.INFO, "No drive for {0}: {1}", new Object[]{user, ex.getMessage()});
            return;
        }
        for (JSONObject f : files) {
            if (isStopped()) {
                return;
            }
            if (wanted(f.optString("mimeType"))) {
                handleDriveFile(rest, f, user);
            }
        }
    }

    /**
     * Folders, shortcuts and the like are not searched, nor native types the configuration leaves
     * out.
     */
    protected boolean wanted(String mimeType) {
        // For example, "application/pdf" is searched and "application/vnd.google-apps.folder" is
        // not. A Google document is searched only when the configuration's Docs switch is on.
        return switch (mimeType) {
            case "application/vnd.google-apps.document" -> config.isSearchGoogleDocs();
            case "application/vnd.google-apps.spreadsheet" -> config.isSearchGoogleSpreadSheet();
            case "application/vnd.google-apps.presentation" -> config.isSearchGooglePresentation();
            default -> !mimeType.startsWith("application/vnd.google-apps.");
        };
    }

    /**
     * Matches one Drive file and sends its results.
     */
    protected void handleDriveFile(GoogleRest rest, JSONObject f, String user) throws GoogleException {
        try {
            // driveFileInfo reads the sharing and then goes through the cache; an empty result
            // means there is nothing to send for this file.
            Optional<CloudFileInfo> fi = driveFileInfo(rest, cache, f, user, extensionMatcher, this);
            if (fi.isPresent()) {
                // The content callable fetches the file again only when it is called, as for a
                // retrieval job. The file id goes along as the actionable id that GoogleActionator
                // acts on.
                sendMatches(fi.get(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE), owner(f, user),
                        f.getString("id"), () -> content(rest, user, f));
            }
        } catch (GoogleException ex) {
            // Connection failures are rethrown to end the job; other Google errors, and any other
            // exception, only skip this file.
            if (ex.getStatus() == 0) {
                throw ex;
            }
            LOG.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{f.optString("name"), ex.getMessage()});
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{f.optString("name"), ex.getMessage()});
        }
    }

    /**
     * A file's content: a native one exported as text.
     */
    static byte[] content(GoogleRest rest, String user, JSONObject f) throws GoogleException {
        // EXPORTS decides the fetch. A native spreadsheet is exported as CSV, a native document or
        // presentation as plain text, and anything else is downloaded as stored.
        String export = EXPORTS.get(f.optString("mimeType"));
        return export == null ? rest.getFileContent(user, f.getString("id")) : rest.exportFile(user, f.getString("id"), export);
    }

    /**
     * The name a file is parsed and reported under: a native one's with the extension of what it
     * is exported as.
     */
    static String fileName(JSONObject f) {
        String export = EXPORTS.get(f.optString("mimeType"));
        String name = f.optString("name");
        // For example, spreadsheet "Budget" becomes "Budget.csv" and document "Notes" becomes
        // "Notes.txt", while "a.pdf" stays "a.pdf".
        return export == null ? name : name + (export.equals("text/csv") ? ".csv" : ".txt");
    }

    /**
     * A Drive file with its sharing and its content parsed (through the cache), its confirm path
     * the API path of the file.
     */
    public static Optional<CloudFileInfo> driveFileInfo(GoogleRest rest, GoogleFileCache cache, JSONObject f, String user,
            ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb) throws Exception {
        String id = f.getString("id");
        String name = fileName(f);
        String owner = owner(f, user);
        // The path starts with the owner's e-mail; GoogleActionator takes the text before the
        // first '/' of this path as the user it acts as.
        String path = owner + "/My Drive/" + name;
        Set<FilePermission> permissions = new HashSet<>();
        for (JSONObject p : rest.getPermissions(user, id)) {
            // Only permissions with an emailAddress are kept. Permissions without one, such as
            // link or domain sharing, are left out of the file info.
            if (p.has("emailAddress")) {
                permissions.add(FilePermission.newUser(p.optString("emailAddress"), p.optString("displayName"), p.optString("id")));
            }
        }
        JSONObject by = f.optJSONObject("lastModifyingUser");
        String modifiedBy = by == null ? "" : by.optString("emailAddress");
        // Missing or unreadable dates become the current time, through instant.
        FileDates dates = new FileDates(instant(f.optString("createdTime")), instant(f.optString("modifiedTime")), null);
        // The cache key joins the id with the version, or with modifiedTime when there is no
        // version, e.g. "abc@7"; a changed file therefore gets a new key. The loader fetches
        // content only when the cache calls it, and the factory builds the info with the detected
        // type and the confirm path drive()/files/id.
        return cache.getFileInfo(id + "@" + f.optString("version", f.optString("modifiedTime")), name,
                () -> content(rest, user, f),
                type -> new CloudFileInfo(rest.drive() + "/files/" + id, path, name, f.optString("webViewLink"), dates,
                        f.optLong("size"), modifiedBy, owner, type, permissions), extensionMatcher, cb);
    }

    protected static String owner(JSONObject f, String user) {
        // Uses the first listed owner's e-mail. With no owners array, an empty one, or no
        // emailAddress, the searched user stands in.
        if (f.optJSONArray("owners") != null && !f.getJSONArray("owners").isEmpty()) {
            return f.getJSONArray("owners").getJSONObject(0).optString("emailAddress", user);
        }
        return user;
    }

    // ---- Gmail ----

    private void searchMail(GoogleRest rest, String user) throws GoogleException {
        List<JSONObject> messages;
        try {
            messages = rest.getMessages(user);
        } catch (GoogleException ex) {
            // As in searchDrive, only status 0 ends the job; a user without a mailbox is logged
            // and skipped.
            if (ex.getStatus() == 0) {
                throw ex;
            }
            LOG.log(Level.INFO, "No mailbox for {0}: {1}", new Object[]{user, ex.getMessage()});
            return;
        }
        for (JSONObject m : messages) {
            if (isStopped()) {
                return;
            }
            // Only each listed message's id is used here; handleMessage fetches everything else.
            handleMessage(rest, user, m.getString("id"));
        }
    }

    /**
     * Matches one message, its body and its attachments, parsed from the message as Gmail keeps
     * it.
     */
    protected void handleMessage(GoogleRest rest, String user, String id) throws GoogleException {
        // The confirm path is the message's Gmail API path; the link opens the message in the
        // Gmail web client under that user.
        String confirm = rest.gmail() + user + "/messages/" + id;
        String link = "https://mail.google.com/mail/u/" + user + "/#all/" + id;
        try {
            // A one-slot array lets the loader lambda hand the fetched message to the factory
            // lambda, since a lambda can't assign a local variable.
            JSONObject[] raw = new JSONObject[1];
            // The cache key is user/id and the name is id.eml, so the message is parsed as an RFC
            // 822 file. The raw field is base64url decoded.
            Optional<CloudFileInfo> fi = mailCache.getFileInfo(user + "/" + id, id + ".eml", () -> {
                raw[0] = rest.getRawMessage(user, id);
                return Base64.getUrlDecoder().decode(raw[0].getString("raw"));
            }, type -> {
                // raw[0] is set only when the loader has run; otherwise the received time falls
                // back to now. internalDate is in epoch milliseconds.
                Instant received = raw[0] == null ? Instant.now() : Instant.ofEpochMilli(raw[0].optLong("internalDate"));
                return new CloudFileInfo(confirm, user + "/Mail/" + id, id + ".eml", link,
                        new FileDates(received, received, null), 0, user, user, type, Set.of());
            }, extensionMatcher, this);
            if (fi.isPresent()) {
                // The message id is the actionable id that a Gmail label action uses; the content
                // callable fetches and decodes the message again.
                sendMatches(fi.get(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), user, id,
                        () -> Base64.getUrlDecoder().decode(rest.getRawMessage(user, id).getString("raw")));
            }
        } catch (GoogleException ex) {
            if (ex.getStatus() == 0) {
                throw ex;
            }
            LOG.log(Level.WARNING, "Cannot read message {0} of {1}: {2}", new Object[]{id, user, ex.getMessage()});
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Cannot read message {0} of {1}: {2}", new Object[]{id, user, ex.getMessage()});
        }
    }

    // ---- Calendar ----

    private void searchCalendar(GoogleRest rest, String user) throws GoogleException {
        List<JSONObject> events;
        try {
            events = rest.getEvents(user);
        } catch (GoogleException ex) {
            // Only a connection failure ends the job; a user without a calendar is logged and
            // skipped.
            if (ex.getStatus() == 0) {
                throw ex;
            }
            LOG.log(Level.INFO, "No calendar for {0}: {1}", new Object[]{user, ex.getMessage()});
            return;
        }
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_CALENDAR);
        for (JSONObject e : events) {
            if (isStopped()) {
                return;
            }
            String summary = e.optString("summary");
            // Missing fields become empty strings. For example, summary "Review", no description
            // and location "Room 4" give "Review\n\nRoom 4".
            String text = summary + "\n" + e.optString("description") + "\n" + e.optString("location");
            String link = e.optString("htmlLink");
            JSONObject organizer = e.optJSONObject("organizer");
            // The organizer's e-mail is reported as both owner and user; without an organizer, or
            // without its e-mail, the searched user is used.
            String owner = organizer == null ? user : organizer.optString("email", user);
            // The confirm path is the event's Calendar API path. The size is the text's length in
            // characters, and the type is plain text.
            CloudFileInfo fi = new CloudFileInfo(rest.getEventPath(user, e.getString("id")), user + "/Calendar/" + summary,
                    summary, link, new FileDates(instant(e.optString("created")), instant(e.optString("updated")), null),
                    text.length(), owner, owner, MimeType.TEXT, Set.of());
            // The whole text becomes the single sub-part, carrying the event's link, so a match
            // points to the event itself.
            fi.addSubPart("", text).setLink(link);
            sendMatches(fi, area, owner, e.getString("id"), () -> text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- results ----

    private void sendMatches(CloudFileInfo fi, NamedArea area, String user, String actionableId,
            Callable<byte[]> content) {
        // The flag before last is true when the info has no content or its type isn't supported by
        // the extension matcher. The last flag is true only for the Gmail area.
        sendCloudMatches(fi, area, user, actionableId, content, !fi.hasContent() || !fi.supportedMimeType(extensionMatcher),
                area.equals(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL)));
    }

    /**
     * Null, empty, or text that Instant.parse can't read gives the current time instead of failing
     * the item.
     */
    static Instant instant(String s) {
        try {
            return s == null || s.isEmpty() ? Instant.now() : Instant.parse(s);
        } catch (DateTimeParseException ex) {
            return Instant.now();
        }
    }
}
