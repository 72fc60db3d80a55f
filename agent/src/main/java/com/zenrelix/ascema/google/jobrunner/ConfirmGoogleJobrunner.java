/*
 * Re-checks earlier matches on one Google Workspace item. run reads the stored Google credentials
 * and takes the user from the file path. fetch then gets the item again for its area: a Drive
 * file, a Gmail message, or by default a calendar event. An empty result resolves all matches.
 * Otherwise check parses the bytes recursively, passes each parsed part to checkParsed, and ends
 * with returnOK or notOK.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleException;
import com.zenrelix.ascema.google.jobrunner.rest.GoogleRest;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserHints;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The confirm job runner of a Google Workspace agent: fetches the item again by its confirm path
 * (a Drive file, as its owner, exported when native; a Gmail message; a calendar event), parses it
 * and checks whether the earlier matches are still in it. An item gone (or in the trash) resolves
 * them all.
 */
public class ConfirmGoogleJobrunner extends BaseConfirmJobRunner {

    private static final Logger LOG = Logger.getLogger(ConfirmGoogleJobrunner.class.getName());

    public ConfirmGoogleJobrunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        notifyStart();
        Optional<CloudCredentials> creds = GoogleMonitor.getCurrentGoogleCredentials();
        // Without stored Google credentials nothing can be fetched, so the confirm fails.
        if (creds.isEmpty()) {
            LOG.warning("No Google Workspace credentials set to confirm with");
            notOK();
            return;
        }
        String path = command.getFilePath();
        // The user is the text before the first slash of the file path: "user/Docs/a.txt" gives
        // "user". A path without a slash gives an empty user.
        String user = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
        String confirm = command.getConfirmPath();
        try {
            Optional<Map.Entry<String, byte[]>> item = fetch(new GoogleRest(creds.get()),
                    command.getArea().getCloudAreaType(), confirm, user);
            if (item.isEmpty()) {
                LOG.log(Level.INFO, "Confirm item has gone {0}", path);
                setAllRedactedAndReturnOK();
            } else {
                check(item.get().getKey(), item.get().getValue());
            }
        } catch (GoogleException ex) {
            LOG.log(Level.WARNING, "Cannot confirm {0}: {1}", new Object[]{path, ex.getMessage()});
            notOK();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Cannot confirm " + path, ex);
            notOK();
        }
    }

    /**
     * The item fetched again by its confirm path, as the user: the name it is parsed under and
     * its content; empty when it is gone (not found, in the trash, a cancelled event).
     */
    public static Optional<Map.Entry<String, byte[]>> fetch(GoogleRest rest, CloudPlatformAreaType area, String confirm,
            String user) throws GoogleException {
        try {
            if (area == CloudPlatformAreaType.GOOGLE_DRIVE) {
                // Only the fields needed here are requested; a trashed file counts as gone.
                JSONObject f = rest.getJson(confirm + "?fields=id,name,mimeType,trashed", user);
                if (f.optBoolean("trashed")) {
                    return Optional.empty();
                }
                // The name and content come from the search runner's helpers, so the item is
                // parsed exactly as the search parsed it.
                return Optional.of(Map.entry(GoogleSearchJobRunner.fileName(f), GoogleSearchJobRunner.content(rest, user, f)));
            } else if (area == CloudPlatformAreaType.GOOGLE_MAIL) {
                // The raw format returns the message as base64url text, which is decoded to bytes
                // and parsed as an .eml file.
                return Optional.of(Map.entry("message.eml",
                        Base64.getUrlDecoder().decode(rest.getJson(confirm + "?format=raw", user).getString("raw"))));
            }
            // Any area other than Drive or Mail is read as a calendar event.
            JSONObject e = rest.getJson(confirm, user);
            if ("cancelled".equals(e.optString("status"))) {
                return Optional.empty();
            }
            // optString yields empty text for a missing field, so an event with only a summary
            // still gives three lines.
            String text = e.optString("summary") + "\n" + e.optString("description") + "\n" + e.optString("location");
            return Optional.of(Map.entry("event.txt", text.getBytes(StandardCharsets.UTF_8)));
        } catch (GoogleException ex) {
            // A 404 means the item is gone. Any other status is rethrown, and run reports notOK.
            if (ex.getStatus() == 404) {
                return Optional.empty();
            }
            throw ex;
        }
    }

    private void check(String name, byte[] content) {
        // The anonymous callback cannot assign a local variable, so the result lives in an
        // AtomicBoolean. Once set false it never becomes true again, and each checkParsed call
        // receives the outcome so far.
        AtomicBoolean ok = new AtomicBoolean(true);
        ParserFactory.buildRecurisveParser().parse(ParserHints.fromJustFilePath(name), new ByteArrayInputStream(content),
                new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                if (!checkParsed(name, res, ok.get())) {
                    ok.set(false);
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                // An unparseable item cannot show its matches, so the confirm fails.
                ok.set(false);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // For a password-protected item only its metadata is checked.
                if (!checkParsed(name, new ParseResult(ex.getMetadata()), ok.get())) {
                    ok.set(false);
                }
            }
        });
        // The outcome is read once parse has returned.
        if (ok.get()) {
            returnOK();
        } else {
            notOK();
        }
    }
}
