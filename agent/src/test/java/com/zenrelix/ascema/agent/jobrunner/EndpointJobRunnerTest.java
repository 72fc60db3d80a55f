/*
 * Runs an EndpointJobRunner over a temporary folder and checks everything it sent through a
 * proxied IEndpointClient. The test writes two text files holding the keyword, one in a subfolder,
 * a text file without it, one under an excluded folder, a corrupt PDF and a password-protected
 * PDF. It then builds a search with a single keyword pattern, the folder as the include path and
 * one subfolder as the exclude path. The proxy records each result passed to sendResult and each
 * state passed to updateJobState, and the assertions read those lists once run has returned.
 */
package com.zenrelix.ascema.agent.jobrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.agent.TestWorkingFolder;
import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.agent.jobrunner.pauseresume.SearchStateManager;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A search of the device's own folders: the agent walks the folder given, parses, matches, and
 * sends a result for each matching file and none for the others, reports the files it cannot
 * read and those locked by a password, and tells the manager the job is running and then done.
 */
class EndpointJobRunnerTest {

    /**
     * Thread-safe lists that the proxy appends to while the runner works and that the assertions
     * read afterwards.
     */
    private final List<BaseResult> sent = new CopyOnWriteArrayList<>();
    private final List<JobState> states = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void workingFolder() {
        TestWorkingFolder.ensure();
        // the file cache in memory, not in the agent's database
        CacheManager.getInstance().getLocalFileCacheForTesting();
    }

    @Test
    void searchSendsMatchingFilesOnly() throws Exception {
        // a.txt and sub/c.txt hold the keyword and must be reported; b.txt lacks it and d.txt lies
        // under the excluded folder, so neither may appear among the matches.
        Files.writeString(dir.resolve("a.txt"), "this file is topsecret indeed");
        Files.writeString(dir.resolve("b.txt"), "nothing to see");
        Files.createDirectories(dir.resolve("sub/skipped"));
        Files.writeString(dir.resolve("sub/c.txt"), "also topsecret");
        Files.writeString(dir.resolve("sub/skipped/d.txt"), "topsecret but excluded");
        // Starts like a PDF but has no valid structure, so parsing it fails and an
        // UnprocessableFileResult is expected for it.
        Files.write(dir.resolve("broken.pdf"), "%PDF-1.7\n1 0 obj <</Type /Catalog>> trailer garbage".getBytes());

        // A real PDF encrypted with a user password, saved and closed before the search starts, so
        // the runner must report it as password protected instead of reading it.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            pdf.protect(policy);
            pdf.save(dir.resolve("locked.pdf").toFile());
        }

        SearchFilterCommon common = new SearchFilterCommon();
        // The only pattern the search matches with, so every expected SearchResult comes from the
        // word topsecret.
        common.setPatterns(Set.of(new PatternConfig("<KEYWORD>topsecret", "topsecret", Confidence.LOW, 1, null)));
        EndpointSearchConfiguration search = new EndpointSearchConfiguration();
        search.setIncludePaths(List.of(dir.toString()));
        // The excluded path lies inside the included one, so the walk must still enter sub but
        // skip sub/skipped.
        search.setExcludePaths(List.of(dir.resolve("sub/skipped").toString()));
        Job job = Job.createForUnitTests(new SearchCommand(
                new UnifiedSearchConfiguration(common, search, null, null, null, null)));

        // connection() supplies the recording client, so everything the runner sends ends up in
        // sent and states.
        EndpointJobRunner runner = new EndpointJobRunner(
                new WorkPackage(SearchStateManager.getInstance(), job, Optional.empty(), connection()),
                SyncFolderManager.getInstance());
        // run is called on the test thread and the assertions follow it, so the test expects the
        // search and all its sends to be finished when it returns.
        runner.run();

        Set<String> matched = new TreeSet<>();
        // Only SearchResults count as matches, and the error results are checked separately below;
        // the paths go into a set, so walk order and repeated results for one file do not matter.
        sent.stream().filter(r -> r instanceof SearchResult).forEach(r -> matched.add(r.getFilePath()));
        assertEquals(Set.of(dir.resolve("a.txt").toString(), dir.resolve("sub/c.txt").toString()), matched);
        // sent.toString() is the failure message, listing everything that was sent.
        assertTrue(sent.stream().anyMatch(r -> r instanceof UnprocessableFileResult
                && r.getFilePath().endsWith("broken.pdf")), sent.toString());
        assertTrue(sent.stream().anyMatch(r -> r instanceof PasswordProtectedResult
                && r.getFilePath().endsWith("locked.pdf")), sent.toString());
        // Exactly two state changes in this order; a missing, repeated or extra state fails the
        // test.
        assertEquals(List.of(JobState.RUNNING, JobState.DONE), states);
    }

    private IEndpointClientFac connection() {
        // A dynamic proxy implements IEndpointClient without writing out every method: only
        // sendResult and updateJobState are recorded, and all other calls are ignored.
        IEndpointClient client = (IEndpointClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEndpointClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendResult" -> {
                            // Returning true tells the runner that the result was delivered.
                            sent.add((BaseResult) args[0]);
                            return true;
                        }
                        // The job state is the second argument of updateJobState.
                        case "updateJobState" -> states.add((JobState) args[1]);
                        default -> {
                        }
                    }
                    // Methods returning primitive boolean get false, because a proxy handler that
                    // returns null for a primitive return type throws; every other method, void
                    // ones included, gets null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // Both ways of getting a client return the same recording proxy at once, so the runner
        // never waits for a connection.
        return new IEndpointClientFac() {
            @Override
            public Optional<IEndpointClient> getClient() {
                return Optional.of(client);
            }

            @Override
            public Optional<IEndpointClient> getClientOrWait() {
                return Optional.of(client);
            }
        };
    }
}
