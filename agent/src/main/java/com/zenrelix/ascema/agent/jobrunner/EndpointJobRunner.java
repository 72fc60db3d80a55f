package com.zenrelix.ascema.agent.jobrunner;

import com.zenrelix.ascema.agent.cache.CacheManager;
import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.agent.filesystem.FileSystemInfo;
import com.zenrelix.ascema.agent.filesystem.SharedFolders;
import com.zenrelix.ascema.agent.filesystem.SystemFolders;
import com.zenrelix.ascema.agent.filesystem.cache.FileInfoCache;
import com.zenrelix.ascema.agent.filesystem.syncfolders.SyncFolderManager;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.FolderIterator;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Searches this device's own folders: the search, retrieval and knowledge base jobs of an
 * endpoint or file server agent.
 *
 * <p>The folders searched are the search's include paths or, when it names none, the device's
 * local drives, with its shared folders, its cloud sync folders and (when the agent follows
 * network shares) its network drives as the search asks. A folder below another is searched once,
 * with the folder above it. Each is gone through by a {@link FolderIterator}, which keeps the
 * job's place; below them the exclude paths are left out, and so are hidden and system folders
 * and sync folders unless the search asks for them, the folders the agent always ignores, and
 * network folders unless the agent follows network shares.
 *
 * <p>Each file is read through the agent's file cache, so an unchanged file is not parsed again.
 * A knowledge base search sends each part's text; a search sends a result for each part that
 * matched; a retrieval sends those results with the file's content.
 */
public class EndpointJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(EndpointJobRunner.class.getName());

    private final EndpointSearchConfiguration config;
    private final SyncFolderManager syncFolders;
    private final SystemFolders sysFolders = SystemFolders.getInstance();
    private final FileSystemInfo fsInfo = new FileSystemInfo();
    private final FileInfoCache fileCache;
    private final ExtensionMatcher extensionMatcher;
    private final boolean followNetworkShares;
    private final List<Path> excludes;

    public EndpointJobRunner(WorkPackage wp, SyncFolderManager syncFolders) {
        // The cast assumes the job carries a SearchCommand. Any other command type throws
        // ClassCastException here.
        super(wp, ((SearchCommand) wp.job().command()).getConfig().getCommonFilter());
        this.config = ((SearchCommand) job.command()).getConfig().getSearch();
        this.syncFolders = syncFolders;
        this.fileCache = CacheManager.getInstance().getLocalFileCache();
        this.extensionMatcher = new ExtensionMatcher(searchCommon.isAllFileExtensions(), searchCommon.getExtensions());
        // Read once per job, so a settings change takes effect only for later jobs.
        this.followNetworkShares = SettingsFile.getInstance().getFollowNetworkShares();
        // Excludes are made absolute and normalised once, the same way skipFolder treats each
        // folder, so startsWith compares like with like. A relative exclude is resolved against
        // the working directory.
        this.excludes = config.getExcludePaths().stream().map(p -> Path.of(p).toAbsolutePath().normalize())
                .collect(Collectors.toList());
    }

    @Override
    public void run() {
        notifyStart();
        try {
            // addOrGet returns state saved under this key and under each root's path string, which
            // lets a resumed job carry on. Changing either key loses the saved place.
            TopLevel top = searchState.addOrGetTopLevel("endpoint");
            List<Future<?>> running = new ArrayList<>();
            for (Path root : getRoots()) {
                FolderIterator it = new FolderIterator(root, sleepBetweenFilesMs, searchCommon,
                        top.addOrGetRootFolder(root.toString()), this::skipFolder, this::handleFile);
                // All roots run at once on the executor. Registering each in allJobs lets a stop
                // reach its iterator.
                Future<?> f = executor.submit(it);
                running.add(f);
                allJobs.add(Pair.<Future<?>, IStoppable>of(f, it));
            }
            for (Future<?> f : running) {
                // Waits in list order. The first root that fails ends the wait, and shutdownNow in
                // finally interrupts the rest.
                f.get();
            }
            notifyDone(null);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // An interrupted or cancelled search ends as done, not failed.
            notifyDone(null);
        } catch (CancellationException ex) {
            notifyDone(null);
        } catch (ExecutionException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Search " + job.getDisplayName() + " failed", ex);
            // For an ExecutionException the message is the cause's toString. String.valueOf turns
            // a null message into "null".
            notifyFailed(null, String.valueOf(ex.getMessage()));
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * The folders to search, none below another.
     */
    List<Path> getRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        // Include paths replace the drive roots, but shared and sync folders are still added when
        // the search asks for them.
        if (!config.getIncludePaths().isEmpty()) {
            config.getIncludePaths().forEach(p -> roots.add(Path.of(p)));
        } else {
            fsInfo.getRoots().getOrDefault(FileSystemInfo.LOCAL, Set.of()).forEach(f -> roots.add(f.toPath()));
            if (followNetworkShares) {
                fsInfo.getRoots().getOrDefault(FileSystemInfo.REMOTE, Set.of()).forEach(f -> roots.add(f.toPath()));
            }
        }
        if (config.isSearchSharedFolders()) {
            SharedFolders.getSharedFolders().forEach(f -> roots.add(f.toPath()));
        }
        if (config.isSearchSyncFolders()) {
            for (SyncFolder sf : SyncFolder.values()) {
                syncFolders.getSyncFolderLocations(sf).forEach(p -> roots.add(Path.of(p)));
            }
        }
        // Normalising before distinct merges spellings such as C:\a\. and C:\a. Paths that are not
        // existing directories are dropped.
        List<Path> normalised = roots.stream().map(p -> p.toAbsolutePath().normalize())
                .filter(p -> Files.isDirectory(p)).distinct().collect(Collectors.toList());
        // startsWith compares whole elements, so with /home and /home/u/OneDrive only /home is
        // kept, while /home/user2 stays beside /home/user.
        return normalised.stream()
                .filter(p -> normalised.stream().noneMatch(o -> !o.equals(p) && p.startsWith(o)))
                .collect(Collectors.toList());
    }

    boolean skipFolder(Path dir) {
        Path abs = dir.toAbsolutePath().normalize();
        // Excludes and always-ignored folders are skipped whatever the search options.
        if (excludes.stream().anyMatch(abs::startsWith) || sysFolders.isAlwaysIgnore(abs)) {
            return true;
        }
        if ((!config.isSearchHiddenFolders() && sysFolders.isHidden(abs))
                || (!config.isSearchSystemFolders() && sysFolders.isSystemFolder(abs))) {
            return true;
        }
        // isSyncFolder matches by string prefix, so a sibling such as /a/OneDriveX is skipped too
        // when sync folders are off.
        if (!config.isSearchSyncFolders() && syncFolders.isSyncFolder(abs) != SyncFolder.NONE) {
            return true;
        }
        return !followNetworkShares && fsInfo.isRemoteFolder(abs.toFile());
    }

    private void handleFile(Path path, BasicFileAttributes attrs, boolean onlyFileNames) {
        Optional<FileInfo> fiOpt = fileCache.getFileInfo(path, attrs, extensionMatcher,
                matcher.isRunClassification(), this);
        if (fiOpt.isEmpty()) {
            return;
        }
        FileInfo fi = fiOpt.get();
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart part : fi.getSubParts()) {
                sendEmbedding(part, fi);
            }
            return;
        }
        SyncFolder sf = syncFolders.isSyncFolder(path);
        NamedArea area = sf == SyncFolder.NONE ? NamedArea.none() : NamedArea.fromSyncFolder(sf);
        List<SearchResult> results = getMatches((part, partName) -> retrievalResult(path, fi, part, area, partName),
                fi, area, "", onlyFileNames || !fi.supportedMimeType(extensionMatcher));
        for (SearchResult res : results) {
            sendResult(res);
        }
    }

    /**
     * A retrieval result carries the whole file, whichever of its parts matched.
     */
    private Optional<RetrievalResult> retrievalResult(Path path, FileInfo fi, FileInfoSubPart part, NamedArea area,
            String partName) {
        RetrievalResult rr = createRetrievalResult(matcher.getDeviceName(), fi, part, area, partName);
        try {
            // Each call reads the whole file into memory. A read failure drops this part's result
            // only.
            rr.setContent(Files.readAllBytes(path));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Cannot read {0} for retrieval: {1}", new Object[]{path, ex.getMessage()});
            return Optional.empty();
        }
        rr.setStoredFilename(path.getFileName().toString());
        rr.setIsEmail(false);
        return Optional.of(rr);
    }

}
