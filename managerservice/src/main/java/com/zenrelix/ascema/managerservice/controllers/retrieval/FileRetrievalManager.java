/*
 * Keeps a per-task-instance FileRepositoryDetails, built on first use from the instance's parent
 * retrieval template, and writes each incoming RetrievalResult to disk through it. Only after a
 * successful write does it store the result, record history and post audit and availability events
 * on the MessageBus. Job-state events from the bus mark cached details finished and, once the
 * whole job is done, evict them after a delay on a single scheduler thread. It also zips or
 * streams files that lie under a repository root, and deletes templates or instances along with
 * their stored results and, optionally, their folders. The cache map is shared state guarded by
 * this object's monitor.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.managercore.MessageBus;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerevents.JobStateChangeEvent;
import com.zenrelix.ascema.managerevents.ResultsAvailableEvent;
import com.zenrelix.ascema.managerevents.audit.RetrievalResultAddedAuditEvent;
import com.zenrelix.ascema.managerpersistence.EventHistoryStore;
import com.zenrelix.ascema.managerpersistence.StoredRetrievalResultStore;
import com.zenrelix.ascema.managerservice.auditlog.AuditLogService;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;
import com.zenrelix.ascema.managerservice.rest.requests.retrieval.DownloadZipCommand;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages a folder hierarchy where results get written as they appear.
 *
 */
@Component
public class FileRetrievalManager {

    private final static Logger LOG = Logger.getLogger(FileRetrievalManager.class.getName());

    @Autowired
    private TaskManager taskManager;
    
    @Autowired
    private StoredRetrievalResultStore resultsStore;
    
    @Autowired
    private AuditLogService auditLog;
    
    @Autowired
    private EventHistoryStore eventHistoryStore;
    
    /**
     * Cache keyed by task instance id. Entries are created lazily by
     * getReposistoryDetailsforInstance, marked finished by handleJobChange, and removed by the
     * delayed eviction or by deleteTaskInstance. Every access holds the monitor of this object.
     */
    private final Map<String, FileRepositoryDetails> taskInstanceIdToRepositoryDetails = new HashMap<>();

    /**
     * A single thread, so scheduled tasks run one at a time, in order of their due time. It is
     * shut down in destroy.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        // Registering with the bus is what lets the @Subscribe method receive JobStateChangeEvent.
        // Without it, no cache entry is ever marked finished or evicted.
        MessageBus.getBus().register(this);
    }

    @PreDestroy
    public void destroy() throws Exception {
        MessageBus.getBus().unregister(this);

        executor.shutdown();
    }
    
    @Subscribe
    public void handleJobChange(JobStateChangeEvent ev) {
        // The event's values are copied into locals before scheduling, so the deferred lambdas use
        // these captured values.
        JobState state = ev.getState();
        String instanceId = ev.getTaskInstanceId();
        boolean isAllDone = ev.isAllDone();

        // The handling runs 2 seconds later on the executor thread instead of the bus thread. Only
        // a DONE event for an instance already in the cache has any effect; other states, and
        // instances never written to, are ignored.
        executor.schedule(() -> {
            synchronized (this) {
            if (state.equals(JobState.DONE) && taskInstanceIdToRepositoryDetails.containsKey(instanceId)) {
                
                taskInstanceIdToRepositoryDetails.get(instanceId)
                        .setFinished();
                
                // Eviction happens only when the event reports the whole job done. Example: DONE
                // arrives at t=0, setFinished runs at t=2s and removal at t=32s. After that, the
                // next lookup rebuilds fresh details.
                if (isAllDone) {
                    executor.schedule(() -> {
                        synchronized (this) {
                            taskInstanceIdToRepositoryDetails.remove(instanceId);
                        }
                    }, 30, TimeUnit.SECONDS);

                }
            }
            }
        }, 2, TimeUnit.SECONDS);

    }

    /**
     * Writes a zip into out, or leaves out untouched when the root folder is missing or the
     * directory walk fails. The file list is either every regular file under the root, or the
     * requested paths that fall inside it.
     */
    public void getZipFile(ByteArrayOutputStream out, DownloadZipCommand command) {

        ZipHelper helper = new ZipHelper(taskManager);

        LOG.log(Level.INFO, "Get Zip");

        List<File> files = new ArrayList<>();

        Optional<File> root = helper.getRepoFolder(command.getInstanceId(), command.getSubSearchId());

        if (!root.isPresent()) {
            LOG.warning("No root folder found");
            return;
        }

        if (command.isSelectAll()) {
            
            try {
            
                Files.walk(Paths.get(root.get().getAbsolutePath()))
                        .filter(candidate -> Files.isRegularFile(candidate))
                        .forEach((f) -> {
                                    files.add(f.toFile());
                        });
            
            } catch (IOException ex) {
                Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            
        } else {

            // Both sides are absolute and normalized, and Path.startsWith compares whole name
            // elements. For a root /data/r, "/data/r/../x" becomes /data/x and is skipped, and
            // /data/r2 is not treated as inside /data/r. A relative entry resolves against the
            // process working directory.
            Path rootPath = root.get().toPath().toAbsolutePath().normalize();

            for (String s : command.getRepoPaths()) {
                Path candidate = Paths.get(s).toAbsolutePath().normalize();
                if (!candidate.startsWith(rootPath)) {
                    LOG.log(Level.WARNING, "Path is not in repo {0}", s);
                    continue;
                }
                files.add(candidate.toFile());
            }

        }

        try {
            // The list may be empty if no requested path matched; it is still handed to the
            // helper.
            helper.zipFileFromListOfFiles(out, root.get().toPath(), files, command.getPassword(), command.isUsePassword());
        } catch (IOException ex) {
            Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public boolean deleteTemplate(String name, String searchJobTemplateId, boolean deleteInstances, boolean deleteRepos) {

        // Returns false when the template is unknown or is not a retrieval template; otherwise the
        // result is that of the task manager's own delete.
        TaskTemplate template = taskManager.getTemplateFromId(searchJobTemplateId);
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template for delete {0}", searchJobTemplateId);
            return false;
        }

        BaseCommand bc = template.getBaseCommand();
        if (!bc.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.warning("Not a retrieval task");
            return false;
        }

        RetrievalSearchCommand rc = (RetrievalSearchCommand) bc;
        
        String folder = FileRepositoryDetails.getFolderPathForTemplate(rc.getDataFolder(), template.getDisplayName());

        // Loops over a copy, so the iteration does not rely on the template's own list while its
        // instances are being deleted.
        List<String> instanceIds = new ArrayList<String>(template.getInstanceIds());
        for (String inst : instanceIds) {
            // The boolean result is ignored, so an instance that fails to delete does not stop the
            // template's deletion.
            deleteTaskInstance(name, inst, deleteRepos);
        }
        
        if (deleteRepos) {
            try {
                FileUtils.deleteDirectory(new File(folder));
            } catch (IOException ex) {
                Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, "Failed to delete template repo", ex.getLocalizedMessage());
            }
        }

        // The audit entry is written before the template is removed from the task manager.
        auditLog.templateDeleted(name, template);
        
        return taskManager.deleteTemplate(name, searchJobTemplateId);
    }

    public boolean deleteTaskInstance(String name, String instanceId, boolean deleteRepos) {

        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
        if (!opt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to get task instance {0}", instanceId);
            return false;
        }

        // Details are resolved before the task manager deletes the instance, because building them
        // reads that instance and its template. It returns false if the template is missing, is
        // not a retrieval template, or its folder details cannot be built.
        FileRepositoryDetails details = getReposistoryDetailsforInstance(instanceId);
        if(details == null)
            return false;
        
        // Results are stored under each sub-repo task uid as well as under the instance id, so all
        // of these keys are purged.
        for(SubRepoTask sst : opt.get().getsubRepoTasks())
            this.resultsStore.deleteAllResultsForTaskInstance(sst.getUid());
        
        this.resultsStore.deleteAllResultsForTaskInstance(instanceId);
        this.taskManager.deleteTaskInstance(name, instanceId);
        // no CSV written later into a deleted folder when the run's DONE arrives
        synchronized (this) {
            taskInstanceIdToRepositoryDetails.remove(instanceId);
        }

        if (deleteRepos) {
            // The folder path comes from the details captured before the cache entry was removed.
            String path = details.getInstanceFolderPath();
            try {
                FileUtils.deleteDirectory(new File(path));
            } catch (IOException ex) {
                Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, "Failed to delete repo", ex);
            }
        }

        return true;

    }
    
    public boolean addResult(RetrievalResult result) {

        // The result's job id is used as the task instance id.
        String taskInstanceId = result.getJobId();

        FileRepositoryDetails details = getReposistoryDetailsforInstance(taskInstanceId);
        if(details == null)
            return false;

        // The file is written first, so the store, the history and both events only ever refer to
        // results whose file was written. A false return covers both missing details and a failed
        // write.
        boolean OK = details.writeFile(result);
        
        if(OK) {
            resultsStore.storeResultForTaskInstance(result);
            
            eventHistoryStore.addNewResults(taskManager, result);
            
            MessageBus.getBus().post(new RetrievalResultAddedAuditEvent(result));
            MessageBus.getBus().post(new ResultsAvailableEvent(result));
        }
        
        return OK;

    }
    
    /**
     * Synchronized on the same monitor as the scheduled tasks and deleteTaskInstance. This makes
     * the lookup-build-put sequence atomic, so concurrent calls for a new instance build its
     * details once. Null is returned, and nothing is cached, when the instance or template is
     * missing or not a retrieval template, so a later call tries again.
     */
    private synchronized FileRepositoryDetails getReposistoryDetailsforInstance(String instanceId) {

        FileRepositoryDetails details = taskInstanceIdToRepositoryDetails.get(instanceId);
        
        if (details == null) {
        
            Optional<TaskInstance> opt = taskManager.getTaskInstanceFromId(instanceId);
            if (!opt.isPresent()) {
                LOG.log(Level.WARNING, "Failed to get task instance {0}", instanceId);
                return null;
            }

            TaskTemplate template = taskManager.getTemplateFromId(opt.get().getParentTemplateId());
            if (template == null) {
                LOG.log(Level.WARNING, "Failed to get task template {0}", opt.get().getParentTemplateId());
                return null;
            }

            BaseCommand base = template.getBaseCommand();

            if (!base.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
                LOG.log(Level.WARNING, "Not a retrieval command? {0}", base.getCommandType());
                return null;
            }

            RetrievalSearchCommand rcom = (RetrievalSearchCommand) base;

            try {
                 // The folder is derived from the template's data folder, its display name and the
                 // instance's creation time. A FileRepositoryDetailsException leaves the cache
                 // unchanged.
                 details = new FileRepositoryDetails(rcom.getDataFolder(), template.getDisplayName(), opt.get().getCreated());
                 
            } catch (FileRepositoryDetails.FileRepositoryDetailsException ex) {
                Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            taskInstanceIdToRepositoryDetails.put(instanceId, details);

            LOG.log(Level.INFO, "Data Folder Path {0}", details.getInstanceFolderPath());
        }
        
        return details;

    }

    /**
     * Copies the file's bytes into out. Nothing is written when the path is outside every
     * retrieval data folder, is a system folder according to SystemFolders, or does not exist.
     */
    public void openFile(ByteArrayOutputStream out, String path ) {
        
        if( !isOnRepoPath(path)) {
            LOG.log(Level.WARNING, "Path is not in repo {0}", path);
            return;
        }
        
        if( SystemFolders.getInstance().isSystemFolder(path)) {
            LOG.log(Level.WARNING, "Path is system folder - not opening {0}", path);
            return;
        }
        
        File f = new File(path);
        
        if(!f.exists()) {
            LOG.log(Level.WARNING, "File not found {0}", path);
            return;
        }
        
        try (InputStream in = new BufferedInputStream(Files.newInputStream(f.toPath()))) {
            byte[] buffer = new byte[4096];
            int bytes;
            
            // With a 4096-byte buffer, read blocks until it has at least one byte, or returns -1
            // at end of stream, so the loop ends only at end of file.
            while ((bytes = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, bytes);
            }
        
        } catch (FileNotFoundException ex) {
            Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FileRetrievalManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * Returns true as soon as the normalized absolute path starts with any retrieval template's
     * data folder, and false when there are no such templates. Example: with data folder
     * /data/ret, "/data/ret/a/../b.txt" becomes /data/ret/b.txt and matches, while
     * "/data/ret/../etc" becomes /data/etc and does not.
     */
    private boolean isOnRepoPath(String path) {
        ArrayList<TaskTemplate> templates = this.taskManager.getAllTemplatesOfType(BaseCommand.CommandType.RETRIEVAL);
        for(TaskTemplate tt : templates) {
            RetrievalSearchCommand command = (RetrievalSearchCommand) tt.getBaseCommand();
            Path in = Paths.get(path).toAbsolutePath().normalize();
            Path root = Paths.get(command.getDataFolder());
            if(in.startsWith(root))
                return true;
        }
        return false;
    }

}
