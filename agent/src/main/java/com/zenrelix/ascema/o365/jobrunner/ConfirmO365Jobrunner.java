/*
 * Fetches an item again from Microsoft Graph by its confirm path and checks its content against
 * the earlier matches, ending in OK, not OK, or all redacted. run picks how to get a name and
 * bytes from the shape of the path, then check parses those bytes and folds each parse result
 * through checkParsed into one verdict. A Graph 404 and empty content both count as all redacted.
 * Other Graph errors, and content the parser can't process for a reason other than zero bytes, end
 * not OK.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest;
import com.zenrelix.ascema.o365.jobrunner.rest.GraphRest.GraphException;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The confirm job runner of a Microsoft 365 agent: fetches the item again by its confirm path
 * (the Graph path the search gave it: a drive item, a mail message or attachment, an event, a
 * OneNote page, a chat or channel message) and checks it for the earlier matches. An item gone counts as resolved.
 */
public class ConfirmO365Jobrunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmO365Jobrunner.class.getName());

    public ConfirmO365Jobrunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = O365Monitor.getCurrentCredentials();
        String confirmPath = command.getConfirmPath();
        // A path that doesn't start with "/" can't be appended to the Graph base, so it is refused
        // before any sign-in.
        if (creds.isEmpty() || confirmPath == null || !confirmPath.startsWith("/")) {
            LOG.log(Level.WARNING, "Cannot confirm {0}: no credentials or confirm path", command.getFilePath());
            notOK();
            return;
        }
        // The try-with-resources closes the GraphRest whichever branch or exception ends the
        // block.
        try (GraphRest rest = new GraphRest(creds.get())) {
            String name;
            byte[] content;
            // The order matters: drive paths are tested by prefix, the others by a contained
            // segment, so a message path holding "/attachments/" takes the attachment branch, not
            // the body branch.
            if (confirmPath.startsWith("/drives/")) {
                name = rest.get(confirmPath).getString("name");
                content = rest.getBytes(confirmPath + "/content");
            } else if (confirmPath.contains("/onenote/pages/")) {
                // A OneNote page has a title, not a name; adding ".html" lets the parser hints
                // pick the type from the name, e.g. title "Notes" gives "Notes.html".
                name = rest.get(confirmPath).optString("title") + ".html";
                content = rest.getBytes(confirmPath + "/content");
            } else if (confirmPath.contains("/attachments/")) {
                JSONObject a = rest.get(confirmPath);
                name = a.optString("name");
                // An attachment's bytes come inline as base64 in contentBytes; a missing field
                // decodes to zero bytes, which check treats as redacted.
                content = Base64.getDecoder().decode(a.optString("contentBytes", ""));
            } else {
                JSONObject m = rest.get(confirmPath);
                // Messages, events and chat posts take the last segment of the recorded file path
                // as their name, e.g. "/mail/Inbox/Report" gives "Report"; a path without '/'
                // gives -1 + 1 = 0 and is kept whole.
                name = command.getFilePath().substring(command.getFilePath().lastIndexOf('/') + 1);
                JSONObject body = m.optJSONObject("body");
                content = (body == null ? "" : body.optString("content", "")).getBytes(StandardCharsets.UTF_8);
            }
            check(name, content);
        } catch (GraphException ex) {
            // 404 means the item is gone, so its earlier matches count as resolved; any other code
            // is a failure to check.
            if (ex.getCode() == 404) {
                LOG.log(Level.INFO, "Confirm item has gone {0}", command.getFilePath());
                setAllRedactedAndReturnOK();
            } else {
                LOG.log(Level.WARNING, "Cannot confirm {0}: {1}", new Object[]{command.getFilePath(), ex.getMessage()});
                notOK();
            }
        }
    }

    private void check(String name, byte[] content) {
        // Zero bytes leave nothing that could still match, so every earlier match counts as
        // redacted.
        if (content.length == 0) {
            setAllRedactedAndReturnOK();
            return;
        }
        // The anonymous callback can only capture effectively final locals, hence the holders: ok
        // carries the running verdict across callbacks, failed marks content the parser couldn't
        // process.
        AtomicBoolean ok = new AtomicBoolean(true);
        AtomicBoolean failed = new AtomicBoolean(false);
        ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath(name), new ByteArrayInputStream(content),
                new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                // The recursive parser may call back more than once; each call passes the verdict
                // so far into checkParsed, and its answer replaces it.
                ok.set(checkParsed(name, res, ok.get()));
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                // A zero-byte part is skipped instead of failing the check.
                if (!ex.getReasonType().equals(UnprocessableReason.ZERO_BYTE)) {
                    failed.set(true);
                }
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // Only the metadata of a password-protected file can be read, so it is wrapped as
                // a ParseResult and checked like parsed content.
                ok.set(checkParsed(name, new ParseResult(ex.getMetadata()), ok.get()));
            }
        });
        // OK needs every check to hold and no part to be unprocessable.
        if (ok.get() && !failed.get()) {
            returnOK();
        } else {
            notOK();
        }
    }
}
