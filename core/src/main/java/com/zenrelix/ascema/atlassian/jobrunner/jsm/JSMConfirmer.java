/*
 * Re-checks a previously found service-management item against the confirm callback. confirm
 * decodes the command's confirm path into a type and ids, opens a REST client, and dispatches to
 * an attachment, comment or issue handler, each of which feeds the item's bytes or text to the
 * callback and maps its answers to a ConfirmResultType. Any exception, an undecodable confirm path
 * or a type the switch does not handle ends in ALL_FAILED_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.JSMConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDComment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDField;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class JSMConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(JSMConfirmer.class.getName());
    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public JSMConfirmer(final ConfirmCommand command,
            final IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        // Any exception in this block, including REST errors thrown by the handlers, is logged at
        // info level and falls through to the failed result below.
        try (JiraServiceManagementRest rest = AtlassianRestFactory.getJiraServiceManagement()) {

            Optional<JSMConfirmInfo> copt = JSMConfirmInfo.fromString(command.getConfirmPath());
            if (copt.isPresent()) {
                JSMConfirmInfo confirmInfo = copt.get();
                switch (confirmInfo.getType()) {
                    case ATTACHMENT:
                        // For attachments the item id is used as the download link.
                        return processAttachment(confirmInfo.getItemId(), rest);
                    case COMMENT: {
                        Optional<SDComment> opt = rest.getCommentById(confirmInfo.getIssueId(), confirmInfo.getItemId());
                        return processComment(opt, rest);
                    }
                    case ISSUE: {
                        Optional<SDRequest> issue = rest.getRequestById(confirmInfo.getIssueId());
                        return processIssue(issue);
                    }
                }
            }
        }
        catch (Exception ex) {
            LOG.info(ex.getMessage());
        }
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }
    
    /**
     * Hands the downloaded bytes to the inherited runConfirm. An attachment that is no longer
     * found is reported as ALL_OK rather than as a failure.
     */
    private ConfirmResultType processAttachment(final String downloadLink, final JiraServiceManagementRest rest)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {
            byte[] content = rest.downloadFileContent(downloadLink);
            return runConfirm(command.getFilePath(), content, callback, command);
        }
        catch (NotFoundException ex) {
            return ConfirmResultType.ALL_OK;
        }
    }

    private ConfirmResultType processComment(final Optional<SDComment> opt, JiraServiceManagementRest rest)
            throws NoAtlassianConnectionException, FiveHundredException {
        if (opt.isPresent()) {
            SDComment comment = opt.get();
            String body = comment.getBody();
            // The comment body is checked as one piece of text with empty metadata; a false answer
            // from the callback gives SOME_FAILED.
            AtomicBoolean ok = new AtomicBoolean(true);
            ParseResult res = new ParseResult(body, new Metadata());
            boolean OK = callback.confirm(command.getFilePath(), res);
            if (!OK) {
                ok.set(false);
            }
            if (ok.get()) {
                return ConfirmResultType.ALL_OK;
            }
            else {
                return ConfirmResultType.SOME_FAILED;
            }
        }
        // A comment that could not be fetched counts as ALL_OK_RESULTS_NOT_CHANGED.
        return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
    }

    private ConfirmResultType processIssue(final Optional<SDRequest> issue) {
        if (issue.isPresent()) {
            AtomicBoolean ok = new AtomicBoolean(true);
            // Every field goes to the callback even after one fails, so with three fields where
            // only the second fails, all three are checked and the result is SOME_FAILED.
            for (SDField entry : issue.get().getFields().getFields()) {
                String val = entry.getValue();
                ParseResult res = new ParseResult(val, new Metadata());
                boolean OK = callback.confirm(command.getFilePath(), res);
                if (!OK) {
                    ok.set(false);
                }
            }
            if (ok.get()) {
                return ConfirmResultType.ALL_OK;
            }
            else {
                return ConfirmResultType.SOME_FAILED;
            }
        }
        else {
            LOG.log(Level.INFO, "part {0} not found in confirm ", command.getSubPath());
            // A missing request is reported as unchanged rather than failed, the same as a missing
            // comment.
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }
}
