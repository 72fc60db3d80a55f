/*
 * Checks a reported Jira item again against the server's current data. confirm splits the confirm
 * path, fetches the workflow or the issue, rebuilds the item through the static builders of
 * JiraRootFolderIterator and lets confirmItem hand each sub-part's text to the confirm callback.
 * Attachments are instead downloaded and checked as a whole file by the inherited runConfirm.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirms a Jira result: fetches the issue its confirm path names ("issue key", or
 * "issue key/comment/id", "issue key/attachment/id", "issue key/history"), or the workflow
 * ("project key/workflow/id"), again and matches the item again. An item that is gone has nothing
 * left to confirm.
 */
public class JiraConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(JiraConfirmer.class.getName());

    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public JiraConfirmer(ConfirmCommand command, IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        // For example "ABC-1/comment/10" gives the parts "ABC-1", "comment" and "10"; a bare issue
        // key gives a single part.
        String[] parts = command.getConfirmPath().split("/");
        String path = command.getFilePath();
        try (JiraRest rest = AtlassianRestFactory.getJira()) {
            // A workflow path starts with a project key, not an issue key, so it is checked before
            // any issue is fetched.
            if (parts.length == 3 && parts[1].equals("workflow")) {
                return confirmItem(path, JiraRootFolderIterator.findWorkflow(rest, parts[0], parts[2]));
            }
            Optional<JSONObject> json = rest.getIssueDetails(parts[0]);
            // An issue the server no longer returns leaves nothing to confirm, which counts as
            // ALL_OK.
            if (json.isEmpty()) {
                return ConfirmResultType.ALL_OK;
            }
            Optional<JiraFileInfo> item = Optional.empty();
            if (parts.length == 1) {
                // Permissions go in empty, since confirmItem reads only the sub-parts' text.
                item = Optional.of(JiraRootFolderIterator.issueInfo(json.get(), rest, Set.of(), path));
            } else if (parts[1].equals("history")) {
                // A history that is now empty yields an empty item, which confirmItem turns into
                // ALL_OK.
                item = JiraRootFolderIterator.historyInfo(json.get(), rest, Set.of(), path);
            } else if (parts[1].equals("comment")) {
                for (JSONObject c : JiraRootFolderIterator.comments(json.get())) {
                    // Comments are matched by id; with no match the item stays empty and the
                    // comment counts as gone.
                    if (c.optString("id").equals(parts[2])) {
                        item = Optional.of(JiraRootFolderIterator.commentInfo(new Issue(json.get()), c, rest, Set.of(), path));
                    }
                }
            } else {
                // Any other second part is taken as an attachment id and looked up in the issue's
                // attachment list.
                JSONArray attachments = json.get().optJSONObject("fields", new JSONObject()).optJSONArray("attachment");
                for (int i = 0; attachments != null && i < attachments.length(); i++) {
                    JSONObject a = attachments.getJSONObject(i);
                    if (a.optString("id").equals(parts[2])) {
                        // The attachment's content URL is downloaded and confirmed as one file;
                        // when no id matches, the loop ends and the still empty item gives ALL_OK.
                        return runConfirm(path, rest.downloadFileContent(a.optString("content")), callback, command);
                    }
                }
            }
            return confirmItem(path, item);
        } catch (Exception ex) {
            // Any failure, such as connection loss or a path with too few parts, leaves the
            // results unchanged instead of clearing them.
            LOG.log(Level.INFO, "Cannot confirm {0}: {1}", new Object[]{path, ex.getMessage()});
        }
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }

    private ConfirmResultType confirmItem(String path, Optional<JiraFileInfo> item) {
        if (item.isEmpty()) {
            return ConfirmResultType.ALL_OK;
        }
        // Every sub-part is confirmed even after one fails, as &= always evaluates its right side;
        // a single failure makes the item SOME_FAILED.
        boolean ok = true;
        for (FileInfoSubPart part : item.get().getSubParts()) {
            ok &= callback.confirm(path, new ParseResult(part.getText(), new Metadata()));
        }
        return ok ? ConfirmResultType.ALL_OK : ConfirmResultType.SOME_FAILED;
    }
}
