/*
 * Re-checks one Confluence result. It decodes the confirm path into ConfluenceConfirmInfo and
 * fetches the content again with a fresh client. An attachment is looked up among its page's
 * attachments, downloaded and passed to runConfirm. Other content is rebuilt into title and body
 * text with ConfluenceSpaceIterator.textInfo, and each part goes to the callback. Content no
 * longer found counts as ALL_OK, while unreadable info or any exception gives
 * ALL_FAILED_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.json.JSONObject;

/**
 * Confirms a Confluence result: fetches the content its confirm path names again (a page's or
 * blog post's title and body, a comment's body, an attachment's file) and matches it again.
 * Content that is gone has nothing left to confirm.
 */
public class ConfluenceConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(ConfluenceConfirmer.class.getName());

    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public ConfluenceConfirmer(ConfirmCommand command, IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        // An undecodable confirm path leaves nothing to fetch, so every result counts as failed
        // and unchanged.
        Optional<ConfluenceConfirmInfo> info = ConfluenceConfirmInfo.fromString(command.getConfirmPath());
        if (info.isEmpty()) {
            LOG.log(Level.WARNING, "Unreadable confirm info of {0}", command.getFilePath());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        String id = info.get().getId();
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            if (info.get().getType().equals("attachment")) {
                // an attachment is found among its page's
                for (JSONObject a : rest.getChildren(info.get().getActionableId(), "attachment")) {
                    if (a.optString("id").equals(id)) {
                        return runConfirm(command.getFilePath(), rest.downloadFileContent(rest.getLink(a, "download")),
                                callback, command);
                    }
                }
                // The attachment is no longer on its page, which counts as nothing left to
                // confirm.
                return ConfirmResultType.ALL_OK;
            }
            Optional<JSONObject> content = rest.getContent(id);
            if (content.isEmpty()) {
                return ConfirmResultType.ALL_OK;
            }
            boolean ok = true;
            for (FileInfoSubPart part : ConfluenceSpaceIterator.textInfo(new ConfluenceContent(content.get()),
                    new ParentInfo(id, command.getFilePath(), "", ""), rest).getSubParts()) {
                // The callback runs for every part even after one fails, because &= evaluates its
                // right side each time. One false gives SOME_FAILED.
                ok &= callback.confirm(command.getFilePath(), new ParseResult(part.getText(), new Metadata()));
            }
            return ok ? ConfirmResultType.ALL_OK : ConfirmResultType.SOME_FAILED;
        } catch (Exception ex) {
            // Any failure, including a lost connection or a bad download, is logged and ends in
            // ALL_FAILED_RESULTS_NOT_CHANGED.
            LOG.log(Level.INFO, "Cannot confirm {0}: {1}", new Object[]{command.getFilePath(), ex.getMessage()});
        }
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }
}
