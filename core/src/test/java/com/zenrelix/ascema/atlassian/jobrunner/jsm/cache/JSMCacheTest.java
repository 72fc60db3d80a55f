/*
 * Checks that JSMCache keeps apart two attachments whose request id and file name run together
 * into the same text, "12" with "3.txt" and "123" with ".txt". The REST stub returns content
 * naming the last part of each download link, so the two attachments also carry different content.
 * The error callback does nothing. A class-wide temporary folder is set as the working folder
 * before any test runs. Each attachment must come back with a path built from its own request key.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jsm.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.atlassian.jobrunner.jsm.rest.JiraServiceManagementRest;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jsm.types.SDRequest;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache a service management search reads attachments through: each attachment of each
 * request is its own entry.
 */
class JSMCacheTest {

    @TempDir
    static Path working;

    @BeforeAll
    static void workingFolder() {
        // Set before the cache is built in the test, so anything that reads the working folder
        // property gets the temporary folder.
        System.setProperty(WorkingFolder.WORKING_FOLDER_PROPERTY, working.toString());
    }

    @Test
    void attachmentsOfTwoRequestsWhoseIdAndNameRunTogetherAreKeptApart() throws Exception {
        // the site's attachment downloads: the content is the link's last part
        JiraServiceManagementRest rest = new JiraServiceManagementRest("https://site.example", null) {
            @Override
            public byte[] downloadFileContent(String url) {
                return ("text of " + url.substring(url.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
            }
        };
        IIterationErrorsCallback cb = new IIterationErrorsCallback() {
            public void onUnprocessable(UnprocessableFileException ex, String link) { }
            public void onPasswordProtected(String path, String link, String message) { }
            public void onNoCloudConnection(String reason) { }
            public void onServerFiveHundred(String path, String message, NamedArea area) { }
        };
        JSMCache cache = new JSMCache();
        ExtensionMatcher all = new ExtensionMatcher(true, Set.of());
        // issue 12 with "3.txt" and issue 123 with ".txt", attached at the same time
        String[][] given = {{"12", "3.txt", "a1"}, {"123", ".txt", "a2"}};
        for (String[] g : given) {
            SDRequest issue = new SDRequest(new JSONObject().put("issueId", g[0]).put("issueKey", "HD-" + g[0]));
            SDAttachment attach = new SDAttachment(new JSONObject().put("filename", g[1])
                    .put("created", new JSONObject().put("epochMillis", 1700000000000L))
                    .put("_links", new JSONObject().put("content", "https://site.example/content/" + g[2])));
            // Expects "HD/HD-12/3.txt" and then "HD/HD-123/.txt"; get() throws if either
            // attachment yields no entry, which fails the test.
            assertEquals("HD/HD-" + g[0] + "/" + g[1], cache.getFileInfo(attach, "HD/HD-" + g[0], issue, all, rest,
                    null, Set.of(), cb).get().getPath());
        }
    }
}
