package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The agent's cache of parsed Jira attachments, so an unchanged attachment is not fetched and
 * parsed again. The agent prunes it with its other caches, by this table name, which the Jira
 * Service Management cache shares: Jira's keys start with "jira/" so the two never meet.
 */
public class JiraCache extends CacheBase<JiraFileInfo> {

    private static final Logger LOG = Logger.getLogger(JiraCache.class.getName());
    /**
     * Milliseconds and an offset without a colon, as "+0100"; any other form falls back to the
     * current time.
     */
    private static final DateTimeFormatter JIRA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public JiraCache() {
        super("jiraccachecron", false);
    }

    /**
     * The attachment ("id", "filename", "author", "created", "content" url) parsed, from the
     * cache when it was parsed since it was attached.
     *
     * @param issuePath the issue's path, which the attachment's starts with
     */
    public Optional<JiraFileInfo> getFileInfo(JSONObject attach, Issue issue, String issuePath,
            ExtensionMatcher extensionMatcher, JiraRest rest, Set<FilePermission> permissions,
            IIterationErrorsCallback cb) throws NoAtlassianConnectionException, FiveHundredException {
        // The issue's id, not its key, so the entry stays with the issue when its key changes.
        String key = "jira/" + issue.getId() + "/" + attach.optString("id");
        // The creation time stands for the modified time as well, since an attachment's content
        // does not change once attached.
        Instant created = parse(attach.optString("created"));
        Optional<JiraFileInfo> cached = get(key);
        if (cached.isPresent()) {
            // a type that is not parsed is not fetched again either
            if (!cached.get().supportedMimeType(extensionMatcher)) {
                return cached;
            }
            // Reused only when the creation time matches and content was kept; anything else is
            // downloaded and parsed again.
            if (cached.get().getFileDates().getModified().equals(created) && cached.get().hasContent()) {
                return cached;
            }
        }
        String url = attach.optString("content");
        String name = attach.optString("filename");
        byte[] content = new byte[0];
        MimeType type = MimeType.INVALID;
        // A missing attachment leaves empty content of type INVALID; connection and server errors
        // reach the caller.
        try {
            content = rest.downloadFileContent(url);
            type = detector.getType(content, name);
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
        }
        JSONObject authorJson = attach.optJSONObject("author");
        // An attachment with no author gets an empty user.
        JiraUser author = new JiraUser(authorJson == null ? new JSONObject() : authorJson);
        // The confirm path uses the issue key, as "PRJ-1/attachment/10001"; the path is the
        // issue's path with the file name appended.
        JiraFileInfo ret = new JiraFileInfo(issue.getKey() + "/attachment/" + attach.optString("id"),
                issuePath + "/" + name, name, new FileDates(created, created, null), content.length,
                author.getEmailOrUserName(), author.getDisplayName(), type, permissions, author.getEmailOrUserName());
        ret.setDownloadLink(url);
        if (ret.supportedMimeType(extensionMatcher)) {
            runParser(content, key, name, cb, ret, rest.getWebLink(issue.getKey()), true);
        } else {
            // An unsupported type is cached unparsed, so the check above returns it next time
            // without a download.
            put(key, ret);
        }
        String link = rest.getWebLink(issue.getKey());
        // Every sub part links to the issue's page, not to the file.
        ret.getSubParts().forEach(p -> p.setLink(link));
        return Optional.of(ret);
    }

    /**
     * An unreadable date becomes now, so a cached entry for it never matches and the attachment is
     * fetched every time.
     */
    private static Instant parse(String str) {
        try {
            return OffsetDateTime.parse(str, JIRA_DATE_FORMAT).toInstant();
        } catch (DateTimeParseException ex) {
            LOG.log(Level.WARNING, "failed to parse date {0}", str);
            return Instant.now();
        }
    }
}
