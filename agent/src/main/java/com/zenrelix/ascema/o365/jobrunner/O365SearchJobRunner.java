/*
 * Runs a Microsoft 365 search job over Graph with one GraphRest client shared by every step. run
 * resolves the users to search and walks each user's enabled areas in a fixed order (drive, mail,
 * calendar, OneNote, chats), then the tenant's sites and the chosen groups' Teams channels. Each
 * area turns Graph JSON into a CloudFileInfo and hands it, with a content supplier, to
 * sendMatches, which forwards to the base class's sendCloudMatches. Drive files, OneNote pages and
 * mail attachments go through the O365FileCache, while message and event text is built directly.
 * When a user's or group's service can't be listed, the error is logged and that area is skipped,
 * unless the error means no connection. Graph errors while reading items end the run, and
 * isStopped is checked in every loop.
 */
package com.zenrelix.ascema.o365.jobrunner;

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
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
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

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * The search and retrieval job runner of a Microsoft 365 agent: for all or the chosen users (and
 * the members of the chosen groups) it searches each area the search's Microsoft 365
 * configuration turns on: OneDrive files, Outlook mail with its attachments, calendar events,
 * OneNote pages and chats; then the SharePoint sites' documents and the Teams channels of the
 * chosen groups. Each item is fetched, parsed and matched as the endpoint search does; results
 * carry the item's web link, its owner's (or sender's) e-mail as the user, the area, the Graph
 * path that fetches the item again (the confirm path) and, where the search has actions for the
 * area, the item's id. A retrieval job's results carry the item's content.
 */
public class O365SearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(O365SearchJobRunner.class.getName());

    /**
     * The Microsoft 365 part of the search command's configuration; it decides which areas, users
     * and groups are searched.
     */
    private final O365SearchConfiguration config;
    /**
     * The keys built below combine an item's id with its last-modified time (drive files, OneNote
     * pages) or with its message id (attachments), so an edited item gets a new key.
     */
    private final O365FileCache cache;
    /**
     * Built once from the common filter's extension settings; passed to the cache and used by
     * sendMatches to judge whether an item's type is supported.
     */
    private final ExtensionMatcher extensionMatcher;

    public O365SearchJobRunner(WorkPackage wp, O365FileCache cache, ActionsPerformedStore actionsStore, O365PermissionUndoStore permissionsUndoStore) {
        // The job's command must be a SearchCommand, or this cast throws before anything runs; the
        // lines below read the base class's job and searchCommon, set up by this call.
        super(wp, ((SearchCommand) wp.job().command()).getConfig().getCommonFilter());
        this.config = ((SearchCommand) job.command()).getConfig().getO365();
        this.cache = cache;
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
    }

    @Override
    public void run() {
        // Start is reported before the credential check, so a missing-credential failure still
        // follows a start.
        notifyStart();
        // Credentials are read at run time from O365Monitor; with none, the job fails at once and
        // nothing is searched.
        Optional<CloudCredentials> creds = O365Monitor.getCurrentCredentials();
        if (creds.isEmpty()) {
            notifyFailed(null, "No Microsoft 365 credentials set");
            return;
        }
        // try-with-resources closes the Graph client on every exit from this block, the catch
        // paths included.
        try (GraphRest rest = new GraphRest(creds.get())) {
            // Chat ids already searched, shared across users, so a chat with several chosen
            // members is searched only once.
            Set<String> chatsSeen = new HashSet<>();
            for (JSONObject user : chosenUsers(rest, config).values()) {
                // A stop skips the remaining users; the sites and Teams steps below still start,
                // but each checks isStopped in its own loops.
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
                if (config.isSearchNotes()) {
                    searchNotes(rest, user);
                }
                if (config.isSearchChat()) {
                    searchChats(rest, user, chatsSeen);
                }
            }
            // Sites are searched once per run, not per user, and are not narrowed to the chosen
            // users.
            if (config.isSearchSites()) {
                searchSites(rest);
            }
            if (config.isSearchTeams()) {
                // Groups without team provisioning are skipped inside searchTeam.
                for (JSONObject group : chosenGroups(rest)) {
                    if (isStopped()) {
                        break;
                    }
                    searchTeam(rest, group);
                }
            }
            // Reached when no exception escaped, including after a stop, which is therefore
            // reported as done.
            notifyDone(null);
        } catch (GraphException ex) {
            LOG.log(Level.WARNING, "Search {0} failed: {1}", new Object[]{job.getDisplayName(), ex.getMessage()});
            // A no-connection error is also passed to onNoCloudConnection before the job is marked
            // failed.
            if (ex.isNoConnection()) {
                onNoCloudConnection(ex.getMessage());
            }
            notifyFailed(null, ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Search " + job.getDisplayName() + " failed", ex);
            notifyFailed(null, String.valueOf(ex.getMessage()));
        } finally {
            // In finally, so the base class's executor is shut down on success, failure and stop
            // alike.
            executor.shutdownNow();
        }
    }

    /**
     * The users searched, by id: all of the tenant's, or the chosen ones and the members of the
     * chosen groups.
     */
    public static Map<String, JSONObject> chosenUsers(GraphRest rest, O365SearchConfiguration config) throws GraphException {
        // Keyed by user id: listing order is kept and a duplicate id is stored once.
        Map<String, JSONObject> ret = new LinkedHashMap<>();
        // With all users on, the tenant's whole user list is returned and the specific users and
        // groups are not consulted.
        if (config.isSearchAllUsers()) {
            for (JSONObject u : rest.getAll("/users?$select=id,displayName,mail,userPrincipalName")) {
                ret.put(u.getString("id"), u);
            }
            return ret;
        }
        // Chosen users are built from the configuration alone, with id, mail and displayName,
        // without a Graph call.
        for (CloudUser cu : config.getSpecificUsers()) {
            ret.put(cu.getId(), new JSONObject().put("id", cu.getId()).put("mail", cu.getEmail())
                    .put("displayName", cu.getDisplayName()));
        }
        // Group members are added only when not searching all groups; with all groups on, users
        // come only from the specific list.
        if (!config.isSearchAllGroups()) {
            for (CloudGroup g : config.getSpecificGroups()) {
                for (JSONObject m : rest.getAll("/groups/" + g.getId() + "/members")) {
                    // Only members whose @odata.type ends in "user" are kept; members of other
                    // types are skipped.
                    if (m.optString("@odata.type").endsWith("user")) {
                        // putIfAbsent keeps the configured entry when a member is also a chosen
                        // user, so its configured mail and name win.
                        ret.putIfAbsent(m.getString("id"), m);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * With all groups on, resourceProvisioningOptions is selected so searchTeam can skip non-team
     * groups; chosen groups are built without that field, so searchTeam tries each of them.
     */
    private List<JSONObject> chosenGroups(GraphRest rest) throws GraphException {
        if (config.isSearchAllGroups()) {
            return rest.getAll("/groups?$select=id,displayName,mail,resourceProvisioningOptions");
        }
        List<JSONObject> ret = new ArrayList<>();
        for (CloudGroup g : config.getSpecificGroups()) {
            ret.add(new JSONObject().put("id", g.getId()).put("displayName", g.getDisplayName()));
        }
        return ret;
    }

    public static String email(JSONObject user) {
        // The e-mail of the CloudUser that O365Monitor.toCloudUser builds from the Graph user
        // object; used as owner and result user throughout.
        return O365Monitor.toCloudUser(user, "").getEmail();
    }

    // ---- OneDrive ----

    private void searchDrive(GraphRest rest, JSONObject user) throws GraphException {
        String owner = email(user);
        String driveId;
        try {
            // Looks up the user's default drive; a failure other than no connection skips this
            // user's drive with an info log instead of failing the job.
            driveId = rest.get("/users/" + user.getString("id") + "/drive").getString("id");
        } catch (GraphException ex) {
            if (ex.isNoConnection()) {
                throw ex;
            }
            LOG.log(Level.INFO, "No drive for {0}: {1}", new Object[]{owner, ex.getMessage()});
            return;
        }
        // The root delta lists the drive's items; only entries with a file facet and no deleted
        // facet are matched, so folders and deleted items are skipped.
        for (JSONObject item : rest.getAll("/drives/" + driveId + "/root/delta")) {
            if (isStopped()) {
                return;
            }
            if (item.has("file") && !item.has("deleted")) {
                handleDriveItem(rest, driveId, item, owner, owner + "/OneDrive", CloudPlatformAreaType.O365_ONE_DRIVE);
            }
        }
    }

    // ---- SharePoint sites ----

    private void searchSites(GraphRest rest) throws GraphException {
        // Lists sites with search=*; each site's default document library is then walked like a
        // OneDrive.
        for (JSONObject site : rest.getAll("/sites?search=*")) {
            String driveId;
            try {
                // A site whose drive lookup fails is logged and skipped, and the loop goes on with
                // the next site.
                driveId = rest.get("/sites/" + site.getString("id") + "/drive").getString("id");
            } catch (GraphException ex) {
                if (ex.isNoConnection()) {
                    throw ex;
                }
                LOG.log(Level.INFO, "No documents for site {0}: {1}", new Object[]{site.optString("displayName"), ex.getMessage()});
                continue;
            }
            for (JSONObject item : rest.getAll("/drives/" + driveId + "/root/delta")) {
                if (isStopped()) {
                    return;
                }
                if (item.has("file") && !item.has("deleted")) {
                    // The owner here is createdBy's e-mail, or its display name, or empty (see
                    // by).
                    handleDriveItem(rest, driveId, item, by(item, "createdBy"), "SharePoint/" + site.optString("displayName"),
                            CloudPlatformAreaType.O365_SHAREPOINT);
                }
            }
        }
    }

    /**
     * Matches one drive file and sends its results.
     */
    void handleDriveItem(GraphRest rest, String driveId, JSONObject item, String owner, String prefix,
            CloudPlatformAreaType area) throws GraphException {
        // Computed up front so the warning below can name the file.
        String path = drivePath(item, prefix);
        try {
            Optional<CloudFileInfo> fi = driveFileInfo(rest, cache, driveId, item, owner, prefix, extensionMatcher, this);
            if (fi.isPresent()) {
                // The item id is the actionable id; the content supplier fetches the confirm path
                // plus /content when called.
                sendMatches(fi.get(), NamedArea.fromCloud(area), owner, item.getString("id"),
                        () -> rest.getBytes(fi.get().getConfirmPath() + "/content"));
            }
        } catch (GraphException ex) {
            // Graph errors are rethrown, so any Graph failure on this file ends the run; other
            // failures, e.g. from parsing, only skip this file.
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{path, ex.getMessage()});
        }
    }

    /**
     * Where a drive file is reported: below the drive's prefix (its owner's e-mail and "OneDrive",
     * or "SharePoint" and the site's name), its folder and name.
     */
    static String drivePath(JSONObject item, String prefix) {
        String parent = item.optJSONObject("parentReference") == null ? ""
                : item.getJSONObject("parentReference").optString("path", "").replaceFirst("^/drive/root:?", "");
        return prefix + parent + "/" + item.getString("name");
    }

    /**
     * A drive file with its sharing and its content parsed (through the cache), its confirm path
     * the Graph path of the item.
     */
    public static Optional<CloudFileInfo> driveFileInfo(GraphRest rest, O365FileCache cache, String driveId, JSONObject item,
            String owner, String prefix, ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb) throws Exception {
        // The Graph item path doubles as the confirm path and the base of the permissions and
        // content calls.
        String itemPath = "/drives/" + driveId + "/items/" + item.getString("id");
        String name = item.getString("name");
        String path = drivePath(item, prefix);
        // Permissions are read on every call, before the cache is consulted.
        Set<FilePermission> permissions = permissions(rest, itemPath);
        String modifiedBy = by(item, "lastModifiedBy");
        // Cache key is id@lastModifiedDateTime. The cache gets a supplier for the content and a
        // factory that builds the CloudFileInfo from the type the cache supplies.
        return cache.getFileInfo(item.getString("id") + "@" + item.optString("lastModifiedDateTime"),
                name, () -> rest.getBytes(itemPath + "/content"),
                type -> new CloudFileInfo(itemPath, path, name, item.optString("webUrl"), dates(item), item.optLong("size"),
                        modifiedBy, owner, type, permissions), extensionMatcher, cb);
    }

    private static Set<FilePermission> permissions(GraphRest rest, String itemPath) throws GraphException {
        Set<FilePermission> ret = new HashSet<>();
        for (JSONObject p : rest.getAll(itemPath + "/permissions")) {
            // Only grants carrying a grantedToV2.user object are recorded; all other permission
            // entries are left out.
            JSONObject to = p.optJSONObject("grantedToV2");
            JSONObject user = to == null ? null : to.optJSONObject("user");
            if (user != null) {
                ret.add(FilePermission.newUser(user.optString("email"), user.optString("displayName"), user.optString("id")));
            }
        }
        return ret;
    }

    // ---- Outlook mail ----

    private void searchMail(GraphRest rest, JSONObject user) throws GraphException {
        String owner = email(user);
        String userPath = "/users/" + user.getString("id");
        List<JSONObject> messages;
        try {
            // Selects just the fields mailItems reads; a failure other than no connection, e.g. a
            // user with no mailbox, skips mail for that user.
            messages = rest.getAll(userPath + "/messages?$select=id,subject,body,from,receivedDateTime,hasAttachments,webLink");
        } catch (GraphException ex) {
            if (ex.isNoConnection()) {
                throw ex;
            }
            LOG.log(Level.INFO, "No mailbox for {0}: {1}", new Object[]{owner, ex.getMessage()});
            return;
        }
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL);
        for (JSONObject m : messages) {
            if (isStopped()) {
                return;
            }
            // The body and each matched attachment are all reported with the message id as
            // actionable id, so actions target the message.
            for (Pair<CloudFileInfo, byte[]> item : mailItems(rest, cache, userPath, owner, m, extensionMatcher, this)) {
                // The content is already in memory; the supplier just returns the pair's bytes.
                sendMatches(item.getLeft(), area, owner, m.getString("id"), item::getRight);
            }
        }
    }

    /**
     * A mail message as searched: its body, and each file attached (parsed through the cache),
     * each with its content.
     */
    public static List<Pair<CloudFileInfo, byte[]>> mailItems(GraphRest rest, O365FileCache cache, String userPath,
            String owner, JSONObject m, ExtensionMatcher extensionMatcher, IIterationErrorsCallback cb)
            throws GraphException {
        List<Pair<CloudFileInfo, byte[]>> ret = new ArrayList<>();
        // The message's Graph path is its confirm path; attachments extend it with /attachments/
        // and their id.
        String msgPath = userPath + "/messages/" + m.getString("id");
        String subject = m.optString("subject", "");
        String path = owner + "/Mail/" + subject;
        String link = m.optString("webLink");
        JSONObject from = m.optJSONObject("from");
        // The sender is from.emailAddress.address, or empty when the message has no from.
        String sender = from == null ? "" : from.getJSONObject("emailAddress").optString("address");
        Instant received = instant(m.optString("receivedDateTime"));
        // The received time serves as both created and modified; instant falls back to now when it
        // is missing or unparseable.
        FileDates dates = new FileDates(received, received, null);
        String body = m.optJSONObject("body") == null ? "" : m.getJSONObject("body").optString("content", "");
        // The size is the body's character count, and the body is typed TEXT whatever form its
        // content has.
        CloudFileInfo message = new CloudFileInfo(msgPath, path, subject, link, dates, body.length(), sender, owner,
                MimeType.TEXT, Set.of());
        // The body becomes a sub-part carrying the message link directly, so it is matched without
        // going through the cache.
        message.addSubPart("", body).setLink(link);
        ret.add(Pair.of(message, body.getBytes(StandardCharsets.UTF_8)));
        // Attachments are listed only when hasAttachments is true, saving a Graph call per plain
        // message.
        if (!m.optBoolean("hasAttachments")) {
            return ret;
        }
        for (JSONObject a : rest.getAll(msgPath + "/attachments")) {
            // Only entries whose @odata.type ends in fileAttachment are searched; all others are
            // skipped.
            if (!a.optString("@odata.type").endsWith("fileAttachment")) {
                continue;
            }
            String name = a.optString("name");
            // contentBytes is base64; a missing value decodes to an empty array.
            byte[] content = Base64.getDecoder().decode(a.optString("contentBytes", ""));
            try {
                // Attachment keys are messageId/attachmentId, with no modified time, unlike drive
                // keys.
                Optional<CloudFileInfo> fi = cache.getFileInfo(m.getString("id") + "/" + a.getString("id"), name,
                        () -> content, type -> new CloudFileInfo(msgPath + "/attachments/" + a.getString("id"),
                                path + "/" + name, name, link, dates, content.length, sender, owner, type, Set.of()),
                        extensionMatcher, cb);
                if (fi.isPresent()) {
                    ret.add(Pair.of(fi.get(), content));
                }
            } catch (Exception ex) {
                // Any failure on one attachment is logged and that attachment skipped; the body
                // and the other attachments are still returned.
                LOG.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{path + "/" + name, ex.getMessage()});
            }
        }
        return ret;
    }

    // ---- calendar, OneNote, chats ----

    private void searchCalendar(GraphRest rest, JSONObject user) throws GraphException {
        String owner = email(user);
        String userPath = "/users/" + user.getString("id");
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR);
        // listOrNone turns a failed event listing into an empty list, so a user without a calendar
        // is skipped.
        for (JSONObject ev : listOrNone(rest, userPath + "/events?$select=id,subject,body,webLink,createdDateTime,lastModifiedDateTime", owner)) {
            if (isStopped()) {
                return;
            }
            String subject = ev.optString("subject", "");
            String text = ev.optJSONObject("body") == null ? "" : ev.getJSONObject("body").optString("content", "");
            // Reported as owner/Calendar/subject, with the owner as both modifier and owner.
            CloudFileInfo fi = new CloudFileInfo(userPath + "/events/" + ev.getString("id"), owner + "/Calendar/" + subject,
                    subject, ev.optString("webLink"), dates(ev), text.length(), owner, owner, MimeType.TEXT, Set.of());
            // The matched text is subject, newline, body, while the content supplier below returns
            // only the body.
            fi.addSubPart("", subject + "\n" + text).setLink(ev.optString("webLink"));
            sendMatches(fi, area, owner, ev.getString("id"), () -> text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void searchNotes(GraphRest rest, JSONObject user) throws GraphException {
        String owner = email(user);
        String userPath = "/users/" + user.getString("id");
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_NOTE);
        for (JSONObject page : listOrNone(rest, userPath + "/onenote/pages", owner)) {
            if (isStopped()) {
                return;
            }
            String pagePath = userPath + "/onenote/pages/" + page.getString("id");
            String title = page.optString("title", "");
            // The web link sits at links.oneNoteWebUrl.href; if either level is missing the link
            // is empty.
            String link = page.optJSONObject("links") == null || page.getJSONObject("links").optJSONObject("oneNoteWebUrl") == null
                    ? "" : page.getJSONObject("links").getJSONObject("oneNoteWebUrl").optString("href");
            try {
                // Pages go through the cache like drive files, keyed by id@lastModifiedDateTime,
                // named title plus .html, with size 0.
                Optional<CloudFileInfo> fi = cache.getFileInfo(page.getString("id") + "@" + page.optString("lastModifiedDateTime"),
                        title + ".html", () -> rest.getBytes(pagePath + "/content"),
                        type -> new CloudFileInfo(pagePath, owner + "/OneNote/" + title, title + ".html", link, dates(page), 0,
                                owner, owner, type, Set.of()), extensionMatcher, this);
                if (fi.isPresent()) {
                    sendMatches(fi.get(), area, owner, page.getString("id"), () -> rest.getBytes(pagePath + "/content"));
                }
            } catch (GraphException ex) {
                // Graph errors end the run as for drive files; any other failure only skips this
                // page.
                throw ex;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Cannot read {0}: {1}", new Object[]{owner + "/OneNote/" + title, ex.getMessage()});
            }
        }
    }

    private void searchChats(GraphRest rest, JSONObject user, Set<String> chatsSeen) throws GraphException {
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_CHAT);
        // Chats are listed per user; chatsSeen.add returns false for a chat already searched
        // through an earlier user, and that chat is skipped.
        for (JSONObject chat : listOrNone(rest, "/users/" + user.getString("id") + "/chats", email(user))) {
            if (!chatsSeen.add(chat.getString("id"))) {
                continue;
            }
            // Messages are read under /chats/ rather than under the user.
            String chatPath = "/chats/" + chat.getString("id");
            String topic = chat.optString("topic", "");
            for (JSONObject m : rest.getAll(chatPath + "/messages")) {
                if (isStopped()) {
                    return;
                }
                sendMessage(rest, m, chatPath + "/messages/" + m.getString("id"),
                        "Chats/" + (topic.isEmpty() || "null".equals(topic) ? chat.getString("id") : topic) + "/" + m.getString("id"), area);
            }
        }
    }

    /**
     * A user's list, or none when the user has no such service (e.g. no mailbox).
     */
    private static List<JSONObject> listOrNone(GraphRest rest, String path, String owner) throws GraphException {
        try {
            return rest.getAll(path);
        } catch (GraphException ex) {
            // No-connection errors still propagate, so the run fails instead of reporting empty
            // areas.
            if (ex.isNoConnection()) {
                throw ex;
            }
            LOG.log(Level.INFO, "Nothing at {0} for {1}: {2}", new Object[]{path, owner, ex.getMessage()});
            return List.of();
        }
    }

    // ---- Teams channels ----

    private void searchTeam(GraphRest rest, JSONObject group) throws GraphException {
        // Only groups that carry resourceProvisioningOptions are checked, e.g. ["Team"] passes and
        // [] is skipped; chosen groups lack the field, so each of them reaches the channels call.
        if (group.has("resourceProvisioningOptions")
                && !group.getJSONArray("resourceProvisioningOptions").toList().contains("Team")) {
            return;
        }
        String teamPath = "/teams/" + group.getString("id");
        List<JSONObject> channels;
        try {
            // A group without a team makes this call fail; unless that means no connection, it is
            // logged and the group skipped.
            channels = rest.getAll(teamPath + "/channels");
        } catch (GraphException ex) {
            if (ex.isNoConnection()) {
                throw ex;
            }
            LOG.log(Level.INFO, "No team for group {0}: {1}", new Object[]{group.optString("displayName"), ex.getMessage()});
            return;
        }
        NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.O365_TEAM);
        for (JSONObject channel : channels) {
            String channelPath = teamPath + "/channels/" + channel.getString("id");
            for (JSONObject m : rest.getAll(channelPath + "/messages")) {
                if (isStopped()) {
                    return;
                }
                // Reported as Teams/group name/channel name/message id.
                sendMessage(rest, m, channelPath + "/messages/" + m.getString("id"), "Teams/" + group.optString("displayName")
                        + "/" + channel.optString("displayName") + "/" + m.getString("id"), area);
            }
        }
    }

    /**
     * Matches a chat or channel message; its sender is its user.
     */
    private void sendMessage(GraphRest rest, JSONObject m, String confirmPath, String path, NamedArea area)
            throws GraphException {
        // The sender comes from the from.user object; a message whose from has no user with an id
        // gets an empty sender.
        JSONObject from = m.optJSONObject("from") == null ? null : m.getJSONObject("from").optJSONObject("user");
        String sender = "";
        if (from != null && !from.optString("id").isEmpty()) {
            // One user lookup per message; a failed lookup propagates as a GraphException.
            sender = email(rest.get("/users/" + from.getString("id")));
        }
        String text = m.optJSONObject("body") == null ? "" : m.getJSONObject("body").optString("content", "");
        String link = m.optString("webUrl");
        Instant modified = instant(m.optString("lastModifiedDateTime"));
        // The message id serves as the name, and the sender is modifier, owner and result user.
        CloudFileInfo fi = new CloudFileInfo(confirmPath, path, m.getString("id"), link,
                new FileDates(instant(m.optString("createdDateTime")), modified, null), text.length(), sender, sender,
                MimeType.TEXT, Set.of());
        fi.addSubPart("", text).setLink(link);
        sendMatches(fi, area, sender, m.getString("id"), () -> text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- results ----

    private void sendMatches(CloudFileInfo fi, NamedArea area, String user, String actionableId,
            Callable<byte[]> content) {
        // The sixth argument is true when the item has no content or its type is unsupported by
        // the extension matcher; the seventh is true only for the mail area.
        sendCloudMatches(fi, area, user, actionableId, content, !fi.hasContent() || !fi.supportedMimeType(extensionMatcher),
                area.equals(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL)));
    }

    private static String by(JSONObject item, String field) {
        JSONObject o = item.optJSONObject(field);
        JSONObject user = o == null ? null : o.optJSONObject("user");
        // Prefers the user's email, then displayName, else empty, e.g. a createdBy user with only
        // displayName "Site Admin" gives "Site Admin".
        return user == null ? "" : user.optString("email", user.optString("displayName", ""));
    }

    private static FileDates dates(JSONObject item) {
        // Created and modified come from the item; the third FileDates value is left null.
        return new FileDates(instant(item.optString("createdDateTime")), instant(item.optString("lastModifiedDateTime")), null);
    }

    static Instant instant(String s) {
        try {
            // Missing, empty or unparseable timestamps become the current time, so every result
            // has dates; Instant.parse accepts ISO-8601 instants ending in Z.
            return s == null || s.isEmpty() ? Instant.now() : Instant.parse(s);
        } catch (DateTimeParseException ex) {
            return Instant.now();
        }
    }
}
