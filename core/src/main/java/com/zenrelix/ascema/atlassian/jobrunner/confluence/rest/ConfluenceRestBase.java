package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST client for Confluence: {@link ConfluenceV2Rest} for cloud, {@link ConfluenceRestOnPremise}
 * for a server of one's own. Both flavours answer the REST API (v1) under their
 * {@link #getRestContext}; cloud lists its spaces through v2.
 */
public abstract class ConfluenceRestBase extends RestBase {

    private static final Logger LOG = Logger.getLogger(ConfluenceRestBase.class.getName());

    /**
     * Why the last login failed; empty after a successful one.
     */
    protected String lastMessage = "";

    protected ConfluenceRestBase(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    /**
     * The path of the REST API (v1) under the host, e.g. "/wiki/rest/api" on cloud.
     */
    protected abstract String getRestContext();

    /**
     * What the links in the API's answers are relative to, e.g. "https://x.atlassian.net/wiki".
     */
    protected abstract String getLinkBase();

    /**
     * The first page of the site's spaces.
     */
    protected String getSpacesUrl() {
        // Only the first page's size is set here. Later pages are whatever the answer's
        // _links.next points to.
        return baseUrl + getRestContext() + "/space?limit=200";
    }

    /**
     * Asks for the current user: a wrong host, flavour or credentials fail, with the reason in
     * {@link #getLastMessage}.
     */
    public boolean login() {
        // The answer is the failure reason, and "" means success. So a successful login also
        // clears an earlier message.
        lastMessage = checkLogin(baseUrl + getRestContext() + "/user/current");
        return lastMessage.isEmpty();
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * The page at a path of the form "space key/page title/child title...", the space itself
     * for a path of just its key.
     */
    public Optional<BaseContent> getPageFromPath(String path)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Blank parts are dropped, so leading, trailing and doubled slashes do no harm:
        // "/KEY//Home/" gives [KEY, Home]. A title that itself holds "/" cannot be addressed, and
        // a path of only slashes gives empty.
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/")));
        parts.removeIf(String::isBlank);
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        String spaceKey = parts.get(0);
        try {
            if (parts.size() == 1) {
                // With one part the space is wrapped as BaseContent, so the result's id is the
                // space's id, not a page's.
                Optional<JSONObject> space = getJson(baseUrl + getRestContext() + "/space/" + encode(spaceKey));
                return space.map(BaseContent::new);
            }
            String title = parts.get(parts.size() - 1);
            // Only the last title goes to the query, and only pages (not blog posts) are asked
            // for. Several pages may share the title; their ancestors decide between them.
            Optional<JSONObject> found = getJson(baseUrl + getRestContext() + "/content?type=page&spaceKey="
                    + encode(spaceKey) + "&title=" + encode(title) + "&expand=ancestors");
            if (found.isEmpty()) {
                return Optional.empty();
            }
            JSONArray results = found.get().optJSONArray("results");
            // the titles between the space and the page are the last of the page's ancestors
            List<String> wanted = parts.subList(1, parts.size() - 1);
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject page = results.getJSONObject(i);
                JSONArray ancestors = page.optJSONArray("ancestors");
                List<String> titles = new ArrayList<>();
                for (int a = 0; ancestors != null && a < ancestors.length(); a++) {
                    titles.add(ancestors.getJSONObject(a).optString("title"));
                }
                // Example: for "KEY/A/B/C", a page titled C matches when its last two ancestors
                // are titled A then B. So ancestors [Home, A, B] match and [A, B, X] do not. For
                // "KEY/C" nothing is wanted, so the first result wins.
                if (titles.size() >= wanted.size()
                        && titles.subList(titles.size() - wanted.size(), titles.size()).equals(wanted)) {
                    return Optional.of(new BaseContent(page));
                }
            }
        } catch (NotFoundException ex) {
            // A space or query that is not found is logged and answered like no match.
            LOG.log(Level.INFO, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Every space of the site, following the pages of the answer.
     */
    public List<Space> getAllSpaces() throws NoAtlassianConnectionException, FiveHundredException {
        List<Space> ret = new ArrayList<>();
        for (JSONObject o : getAllResults(getSpacesUrl())) {
            ret.add(new Space(o));
        }
        return ret;
    }

    /**
     * Every group of the site, following the pages of the answer.
     */
    public List<Group> getAllGroups() throws NoAtlassianConnectionException, FiveHundredException {
        List<Group> ret = new ArrayList<>();
        for (JSONObject o : getAllResults(baseUrl + getRestContext() + "/group?limit=200")) {
            ret.add(new Group(o));
        }
        return ret;
    }

    /**
     * The first page of the group's members.
     */
    public Optional<UserCollection> getUsersInGroup(Group group)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            // Only the first page is fetched; callers go on with getMore. The group name is
            // encoded as a path segment.
            return getJson(baseUrl + getRestContext() + "/group/" + encode(group.getName()) + "/member?limit=200")
                    .map(UserCollection::new);
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * The page after this one; empty after the last.
     */
    public Optional<UserCollection> getMore(UserCollection from)
            throws NoAtlassianConnectionException, FiveHundredException {
        if (!from.hasNext()) {
            return Optional.empty();
        }
        try {
            // The next link goes through linkTo, so a relative link is resolved against the link
            // base.
            return getJson(linkTo(from.getNext())).map(UserCollection::new);
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * What the content answers are expanded with: the version (number, when, by whom), the body
     * in storage form, the history (created), the ancestors, the space and the container.
     */
    private static final String CONTENT_EXPAND = "version,body.storage,history,ancestors,space,container";

    /**
     * The space's content of the type ("page" or "blogpost"), following the pages of the answer.
     */
    public List<JSONObject> getSpaceContent(String spaceKey, String type)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The type is put into the url unencoded, so it must be a plain word such as "page". Each
        // page of the answer holds up to 50 items.
        return getAllResults(baseUrl + getRestContext() + "/content?spaceKey=" + encode(spaceKey) + "&type=" + type
                + "&limit=50&expand=" + CONTENT_EXPAND);
    }

    /**
     * The content's children of the type ("comment" or "attachment").
     */
    public List<JSONObject> getChildren(String id, String type)
            throws NoAtlassianConnectionException, FiveHundredException {
        return getAllResults(baseUrl + getRestContext() + "/content/" + encode(id) + "/child/" + type
                + "?limit=50&expand=" + CONTENT_EXPAND);
    }

    /**
     * An earlier version of the content; empty when it is gone.
     */
    public Optional<JSONObject> getContentVersion(String id, int version)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            return getJson(baseUrl + getRestContext() + "/content/" + encode(id) + "?status=historical&version="
                    + version + "&expand=" + CONTENT_EXPAND);
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The pages, blog posts, comments and attachments changed in the last minutes.
     */
    public List<JSONObject> getContentChangedInLastMinutes(int minutes)
            throws NoAtlassianConnectionException, FiveHundredException {
        // Example: minutes = 15 gives lastmodified >= now("-15m"). The whole query, quotes
        // included, is encoded once.
        String cql = "type in (page,blogpost,comment,attachment) and lastmodified >= now(\"-" + minutes + "m\")";
        return getAllResults(baseUrl + getRestContext() + "/content/search?cql=" + encode(cql)
                + "&limit=50&expand=" + CONTENT_EXPAND);
    }

    /**
     * The link of the content's answer under the name ("webui", "download") as a url; "" when
     * it has none.
     */
    public String getLink(JSONObject content, String name) {
        // A missing _links object or link name gives "" rather than a url. Any link present is
        // resolved by linkTo.
        JSONObject links = content.optJSONObject("_links");
        String link = links == null ? "" : links.optString(name);
        return link.isEmpty() ? "" : linkTo(link);
    }

    public byte[] downloadFileContent(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        return executeStreamGetWithBasicAuth(url);
    }

    /**
     * The content (version, history) by its id; empty when it is gone.
     */
    public Optional<JSONObject> getContent(String id) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            return getJson(baseUrl + getRestContext() + "/content/" + encode(id) + "?expand=" + CONTENT_EXPAND);
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, ex.getMessage());
            return Optional.empty();
        }
    }

    public void addLabel(String id, String label)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The body is a one-element array holding {"prefix": "global", "name": label}.
        executePost(baseUrl + getRestContext() + "/content/" + encode(id) + "/label",
                new JSONArray().put(new JSONObject().put("prefix", "global").put("name", label)).toString());
    }

    public void removeLabel(String id, String label)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The label is encoded as a path segment, so spaces become %20.
        executeDelete(baseUrl + getRestContext() + "/content/" + encode(id) + "/label/" + encode(label));
    }

    /**
     * Adds a comment under the content; the new comment's id.
     */
    public String addComment(String id, String text)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The text goes inside a <p> unchanged and is read as storage-format markup.
        JSONObject body = new JSONObject().put("type", "comment").put("container", new JSONObject().put("id", id))
                .put("body", new JSONObject().put("storage", new JSONObject().put("value", "<p>" + text + "</p>")
                .put("representation", "storage")));
        // An answer that is not JSON throws JSONException. An answer without an id gives "".
        return new JSONObject(executePost(baseUrl + getRestContext() + "/content", body.toString())).optString("id");
    }

    /**
     * Makes the page a child of the target page (moving it to the target's space).
     */
    public void movePage(String id, String targetId)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // The body is an empty object; the url alone names the move, appending the page under
        // targetId.
        executePut(baseUrl + getRestContext() + "/content/" + encode(id) + "/move/append/" + encode(targetId), "{}");
    }

    /**
     * Copies the page, with its attachments, as a child of the target page; the copy's id.
     */
    public String copyPage(String id, String targetId)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        JSONObject body = new JSONObject().put("copyAttachments", true)
                .put("destination", new JSONObject().put("type", "parent_page").put("value", targetId));
        // As for comments, a missing id in the answer gives "".
        return new JSONObject(executePost(baseUrl + getRestContext() + "/content/" + encode(id) + "/copy",
                body.toString())).optString("id");
    }

    public void deleteContent(String id) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        executeDelete(baseUrl + getRestContext() + "/content/" + encode(id));
    }

    /**
     * Who may read the content: {"user": {"results": [{accountId...}]}, "group": {"results": [{name...}]}}.
     */
    public JSONObject getReadRestrictions(String id)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // A missing answer and an answer without "restrictions" both give an empty object, never
        // null.
        return getJson(baseUrl + getRestContext() + "/content/" + encode(id) + "/restriction/byOperation/read")
                .map(o -> o.optJSONObject("restrictions", new JSONObject())).orElse(new JSONObject());
    }

    /**
     * Only these users (account ids) and groups may read the content; none of either lifts the
     * read restriction.
     */
    public void setReadRestrictions(String id, List<String> accountIds, List<String> groups)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        if (accountIds.isEmpty() && groups.isEmpty()) {
            executeDelete(baseUrl + getRestContext() + "/content/" + encode(id) + "/restriction/byOperation/read");
            return;
        }
        // User entries are typed "known" and named by account id; group entries are named by group
        // name. An empty list is still sent, as [].
        JSONArray users = new JSONArray();
        accountIds.forEach(a -> users.put(new JSONObject().put("type", "known").put("accountId", a)));
        JSONArray grps = new JSONArray();
        groups.forEach(g -> grps.put(new JSONObject().put("type", "group").put("name", g)));
        JSONArray body = new JSONArray().put(new JSONObject().put("operation", "read")
                .put("restrictions", new JSONObject().put("user", users).put("group", grps)));
        // The body is a one-element array that covers the read operation only.
        executePut(baseUrl + getRestContext() + "/content/" + encode(id) + "/restriction", body.toString());
    }

    /**
     * Follows _links.next until a page has no next link or its fetch gives nothing. A not-found
     * page is logged and ends the loop, and what was gathered so far is returned rather than
     * failing.
     */
    private List<JSONObject> getAllResults(String url) throws NoAtlassianConnectionException, FiveHundredException {
        List<JSONObject> ret = new ArrayList<>();
        try {
            Optional<JSONObject> page = getJson(url);
            while (page.isPresent()) {
                JSONArray arr = page.get().optJSONArray("results");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    ret.add(arr.getJSONObject(i));
                }
                JSONObject links = page.get().optJSONObject("_links");
                String next = links == null ? "" : links.optString("next");
                page = next.isEmpty() ? Optional.empty() : getJson(linkTo(next));
            }
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        return ret;
    }

    /**
     * A link of an answer as a url: v2 links start at the site, v1 links at the link base.
     */
    private String linkTo(String link) {
        // Links that are already absolute are kept as they are.
        if (link.startsWith("http")) {
            return link;
        }
        if (link.startsWith("/wiki/") && getLinkBase().endsWith("/wiki")) {
            return baseUrl + link;
        }
        return getLinkBase() + link;
    }

    private Optional<JSONObject> getJson(String url)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        String json = executeGet(url);
        // An empty answer is reported as empty without parsing. An answer that is not JSON is
        // logged with its url and also gives empty.
        if (json.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new JSONObject(json));
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "{0} {1}", new Object[]{url, ex.getMessage()});
            return Optional.empty();
        }
    }

    protected static String encode(String s) {
        // URLEncoder does form encoding, turning a space into "+", which paths and query values
        // read as a literal plus. So "My Space" becomes "My%20Space". A real "+" is already %2B,
        // so the replace leaves it alone.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
