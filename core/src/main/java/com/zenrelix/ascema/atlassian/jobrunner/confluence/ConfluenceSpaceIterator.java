package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraRootFolderIterator;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.HashSet;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goes through the content of one Confluence space: its pages and blog posts, with their earlier
 * versions, comments and attachments, as the search configuration asks, each handed to the
 * callback with its web link and the id of the page or blog post the actions apply to.
 */
public class ConfluenceSpaceIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(ConfluenceSpaceIterator.class.getName());

    public static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE);

    private final ConfluenceRestBase rest;
    private final ConfluenceCache cache;
    private final String spaceKey;
    private final IConfluenceIterationCallback callback;
    private final AtlassianSearchConfiguration config;
    private final ConfluenceActionator actionator = new ConfluenceActionator();

    ConfluenceSpaceIterator(ConfluenceRestBase rest, ConfluenceCache cache, String spaceKey, int sleepBetweenFilesMs,
            IConfluenceIterationCallback callback, AtlassianSearchConfiguration config, SearchFilterCommon searchCommon,
            SearchFolderState progress) {
        super(sleepBetweenFilesMs, searchCommon, progress);
        this.rest = rest;
        this.cache = cache;
        this.spaceKey = spaceKey;
        this.callback = callback;
        this.config = config;
    }

    @Override
    public String getLoggingName() {
        return spaceKey;
    }

    @Override
    public void run() {
        // a space finished in an earlier run of a resumed search is not searched again
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping space {0}", spaceKey);
            return;
        }
        Thread.currentThread().setName("Search Confluence space " + spaceKey);
        LOG.log(Level.INFO, "Start search of {0}", spaceKey);
        try {
            // Pages come before blog posts, each type skipped when its search flag is off.
            for (String type : new String[]{"page", "blogpost"}) {
                if (type.equals("page") ? !config.isSearchPages() : !config.isSearchBlog()) {
                    continue;
                }
                for (JSONObject json : rest.getSpaceContent(spaceKey, type)) {
                    // The break leaves only this type's loop; the next type is still listed, then
                    // stops at its first item.
                    if (stop) {
                        break;
                    }
                    processContent(new ConfluenceContent(json));
                    sleepBetweenFiles();
                }
            }
            // only a full pass counts as finished, so a stopped search takes the space up again
            if (!stop) {
                // A stopped search leaves the flag unset.
                searchState.setFolderSearchFinished(true);
            }
            LOG.log(Level.INFO, "Finished search of {0}", spaceKey);
        } catch (NoAtlassianConnectionException e) {
            // A lost connection marks the space unfinished, so a resumed search takes it up again.
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(e.getMessage());
        } catch (FiveHundredException ex) {
            // A server error reports the space but leaves its finished flag as it was.
            callback.onServerFiveHundred(spaceKey, "fetching content " + ex.getMessage(), AREA);
        }
    }

    /**
     * A page or blog post, then its earlier versions, comments and attachments as configured.
     */
    private void processContent(ConfluenceContent content) throws NoAtlassianConnectionException, FiveHundredException {
        String id = content.getId();
        // A page is its own actionable parent, so getActionableId of it and of its versions gives
        // its id.
        ParentInfo info = new ParentInfo(id, pathOf(content.getJson()), parentIdOf(content.getJson()), id);
        // The date filter decides only the current version; versions, comments and attachments are
        // still gone through, each filtered by its own dates.
        if (datesOK(content.getModified(), content.getCreated())) {
            ConfluenceFileInfo fi = textInfo(content, info, rest);
            callback.callback(actionator, fi, content, id, false, rest);
            // Only the current version and attachments add to the progress; older versions and
            // comments do not.
            searchState.fileProcessed(fi.getSize());
        }
        if (config.isSearchAllVersions()) {
            // Versions run from 1 to one below the current, so at version 4 it fetches 1, 2 and 3.
            // A version not returned is skipped.
            for (int v = 1; v < content.getVersion() && !stop; v++) {
                Optional<JSONObject> old = rest.getContentVersion(id, v);
                if (old.isPresent()) {
                    ConfluenceContent version = new ConfluenceContent(old.get());
                    if (datesOK(version.getModified(), version.getCreated())) {
                        callback.callback(actionator, textInfo(version, info, rest), version, id, false, rest);
                    }
                }
            }
        }
        if (config.isSearchConfluenceComments()) {
            for (JSONObject json : rest.getChildren(id, "comment")) {
                ConfluenceContent comment = new ConfluenceContent(json);
                // After a stop the loop still runs, but the remaining comments are skipped one by
                // one, as attachments are below.
                if (!stop && datesOK(comment.getModified(), comment.getCreated())) {
                    callback.callback(actionator, textInfo(comment, childInfo(comment, info), rest), comment, id, false, rest);
                }
            }
        }
        if (config.isSearchConfluenceAttachments()) {
            for (JSONObject json : rest.getChildren(id, "attachment")) {
                if (!stop) {
                    processAttachment(new ConfluenceContent(json), childInfo(new ConfluenceContent(json), info));
                }
            }
        }
    }

    private void processAttachment(ConfluenceContent attach, ParentInfo info) throws NoAtlassianConnectionException {
        if (!datesOK(attach.getModified(), attach.getCreated())) {
            return;
        }
        String name = attach.getTitle();
        boolean onlyFileNames = false;
        // a name the extensions leave out is still reported when the file name patterns match it
        if (!extensionMatcher.matches(name)) {
            if (!filenamePatternMatcher.matches(name)) {
                return;
            }
            // Such an attachment is matched by its name only, through justFilenameLogic.
            onlyFileNames = true;
        }
        try {
            Optional<ConfluenceFileInfo> fi = cache.getFileInfo(attach, info, extensionMatcher, rest, callback);
            // A file fetched after a stop is neither counted nor reported.
            if (!stop && fi.isPresent()) {
                searchState.fileProcessed(fi.get().getSize());
                callback.callback(actionator, fi.get(), attach, info.actionableParentId(),
                        justFilenameLogic(fi.get(), onlyFileNames), rest);
            }
        } catch (FiveHundredException ex) {
            // A server error on one attachment is reported by its path, and the page's other
            // attachments still go on.
            callback.onServerFiveHundred(info.path(), ex.getMessage(), AREA);
        }
    }

    // ---- the items of a space, shared with the real time monitor ----

    /**
     * Where a comment or attachment of the page or blog post sits: its path is the page's with
     * " comment id" or "/name" after it, its parent and actionable parent the page.
     */
    public static ParentInfo childInfo(ConfluenceContent child, ParentInfo page) {
        // Page path "DOC/Home" gives "DOC/Home/a.pdf" for attachment "a.pdf" and "DOC/Home comment
        // 123" for comment 123. Anything that is not an attachment takes the comment form.
        String path = child.getType().equals("attachment") ? page.path() + "/" + child.getTitle()
                : page.path() + " comment " + child.getId();
        return new ParentInfo(child.getId(), path, page.id(), page.id());
    }

    /**
     * "space key/ancestor titles.../title" of a page or blog post.
     */
    public static String pathOf(JSONObject content) {
        // Space "DOC", ancestors "Home" and "Guides", title "Setup" give "DOC/Home/Guides/Setup".
        // Without a space the path starts with "/".
        StringBuilder path = new StringBuilder();
        JSONObject space = content.optJSONObject("space");
        path.append(space == null ? "" : space.optString("key"));
        JSONArray ancestors = content.optJSONArray("ancestors");
        for (int i = 0; ancestors != null && i < ancestors.length(); i++) {
            path.append('/').append(ancestors.getJSONObject(i).optString("title"));
        }
        return path.append('/').append(content.optString("title")).toString();
    }

    /**
     * The id of the page's parent page; "" at the top of its space.
     */
    public static String parentIdOf(JSONObject content) {
        JSONArray ancestors = content.optJSONArray("ancestors");
        // The last ancestor is taken as the parent, in the order pathOf lists the ancestors before
        // the title.
        return ancestors == null || ancestors.isEmpty() ? "" : ancestors.getJSONObject(ancestors.length() - 1).optString("id");
    }

    /**
     * The text of a page, blog post or comment (the title and the body of a page or blog post),
     * linked to it, owned by whom made its version.
     */
    public static ConfluenceFileInfo textInfo(ConfluenceContent content, ParentInfo info, ConfluenceRestBase rest) {
        User by = content.getLastModifiedBy(rest);
        // The owner is the e-mail when there is one, else the display name.
        String who = by.getEmail().isEmpty() ? by.getDisplayName() : by.getEmail();
        String body = JiraRootFolderIterator.parseHtmlFields(content.getBody());
        boolean isComment = content.getType().equals("comment");
        // An older version gets " version n" after the path, "DOC/Home version 3" for version 3,
        // so it differs from the current one.
        String path = isOlderVersion(content)
                ? info.path() + " version " + content.getVersion() : info.path();
        // The size counts the characters of title and body, the title included even for a comment,
        // which has no title part.
        ConfluenceFileInfo fi = new ConfluenceFileInfo(
                new ConfluenceConfirmInfo(content.getId(), content.getVersion(), content.getType(), info),
                info.parentId(), path, isComment ? "comment " + content.getId() : content.getTitle(),
                new FileDates(content.getCreated(), content.getModified(), null),
                content.getTitle().length() + body.length(), who, by.getDisplayName(), MimeType.TEXT,
                new HashSet<>(), who);
        String link = rest.getLink(content.getJson(), "webui");
        if (!isComment) {
            fi.addSubPart("title", content.getTitle()).setLink(link);
        }
        fi.addSubPart(isComment ? "comment" : "body", body).setLink(link);
        return fi;
    }

    private static boolean isOlderVersion(ConfluenceContent content) {
        // Content in "historical" status is an older version.
        return content.getJson().optString("status").equals("historical");
    }
}
