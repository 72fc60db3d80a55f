/*
 * Attaches a new child task to a stored retrieval task instance. The child is either a filtered
 * sub search or a command that builds a sub repository from chosen paths, and it can optionally be
 * linked under an existing sub search. All four public methods follow the same steps: load the
 * instance through TaskManager, resolve its parent template, require a retrieval command, derive
 * the child's data folder, wrap the child command in a SubRepoTask, append it to the instance and
 * save the instance. Any failed step is logged and returns an empty Optional, and nothing is saved
 * in that case.
 */
package com.zenrelix.ascema.managerservice.controllers.retrieval;

import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.managerdomain.domain.SubRepoTask;
import com.zenrelix.ascema.managerdomain.domain.TaskInstance;
import com.zenrelix.ascema.managerdomain.domain.TaskTemplate;
import com.zenrelix.ascema.managerdomain.retrieval.CreateSubRepoCommand;
import com.zenrelix.ascema.managerdomain.retrieval.SubSearchCommand;
import com.zenrelix.ascema.managerservice.controllers.tasks.TaskManager;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubTaskCreator {

    private static final Logger LOG = Logger.getLogger(SubTaskCreator.class.getName());
    
    /**
     * Injected by Spring and the only collaborator here. It loads instances and templates and
     * saves the modified instance.
     */
    @Autowired
    private TaskManager taskManager;
    
    /**
     * Add new sub search task to a task instance. 
     * @param createdBy
     * @param config
     * @param common
     * @param subtaskName
     * @param retrievaltaskInstanceId
     * @return 
     */
    public Optional<SubRepoTask> addSubSearchToInstance(String createdBy, EndpointSearchConfiguration config, 
            SearchFilterCommon common, String subtaskName, String retrievaltaskInstanceId) {
        // This copy of the instance is the one modified and written back below, and it is read
        // with the WithoutCache lookup. ZipHelper only reads and calls getTaskInstanceFromId
        // instead.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromIdWithoutCache(retrievaltaskInstanceId);
        if (!opt.isPresent()) {
            LOG.warning("No retrieval task to add sub search task");
            return Optional.empty();
        }
        TaskInstance inst = opt.get();
        // The template is used only for its display name, which is one part of the child's folder
        // path. A null template stops the method before the instance is changed.
        TaskTemplate template = taskManager.getTemplateFromId(inst.getParentTemplateId());
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template {0}", inst.getParentTemplateId());
            return Optional.empty();
        }      
        BaseCommand bc = inst.getCommand();
        // The cast below relies on this check. A command of any other type ends the call with an
        // empty Optional.
        if (!bc.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.warning("Not a retrieval task");
            return Optional.empty();
        }
        RetrievalSearchCommand rc = (RetrievalSearchCommand) bc;
        // The folder is built from the command's data folder, the template display name, the
        // instance creation value and the new child's name. ZipHelper.getRepoFolder calls the same
        // method with a stored sub task's display name to find this folder again, so the two calls
        // must pass matching values.
        String folder = FileRepositoryDetails.getFolderPathForSubRepo(rc.getDataFolder(), template.getDisplayName(), 
                inst.getCreated(), subtaskName);
        SubSearchCommand ssc = new SubSearchCommand(config, common, folder);
        // This constructor takes no parent id, so the child is linked directly to the instance.
        SubRepoTask task = new SubRepoTask(retrievaltaskInstanceId, ssc, subtaskName);
        // Appending changes only this in-memory instance, and updateInstance is what stores it. If
        // the order of these two calls were reversed or the save skipped, the new task would be
        // lost.
        inst.addsubRepoTask(task);
        taskManager.updateInstance(inst);
        // Returns the task built here, not a reloaded copy.
        return Optional.of(task);
    }
    
    /**
     * Add new sub search task to another sub search task
     * @param createdBy
     * @param config
     * @param common
     * @param subTaskName
     * @param retrievaltaskInstanceId
     * @param parentSubSearchId
     * @return 
     */
    public Optional<SubRepoTask> addSubSearchToSubSearch(String createdBy, EndpointSearchConfiguration config, 
            SearchFilterCommon common, String subTaskName, 
            String retrievaltaskInstanceId, String parentSubSearchId) {
        // The same checks as addSubSearchToInstance apply: a missing instance, a missing template
        // or a non-retrieval command gives an empty Optional.
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromIdWithoutCache(retrievaltaskInstanceId);
        if (!opt.isPresent()) {
            LOG.warning("No retrieval task to add sub search task");
            return Optional.empty();
        }
        TaskInstance inst = opt.get();
        TaskTemplate template = taskManager.getTemplateFromId(inst.getParentTemplateId());
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template {0}", inst.getParentTemplateId());
            return Optional.empty();
        }      
        BaseCommand bc = inst.getCommand();
        if (!bc.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.warning("Not a retrieval task");
            return Optional.empty();
        }
        RetrievalSearchCommand rc = (RetrievalSearchCommand) bc;
        // parentSubSearchId is not among the path arguments. A nested sub search therefore gets
        // its folder from the instance values and its own name, exactly as a top-level one does.
        String folder = FileRepositoryDetails.getFolderPathForSubRepo(rc.getDataFolder(), template.getDisplayName(), 
                inst.getCreated(), subTaskName);
        SubSearchCommand ssc = new SubSearchCommand(config, common, folder);
        // The four-argument constructor records parentSubSearchId as given. Nothing here checks
        // that a sub search with that id exists on the instance.
        SubRepoTask task = new SubRepoTask(retrievaltaskInstanceId, parentSubSearchId, ssc, subTaskName);
        inst.addsubRepoTask(task);
        taskManager.updateInstance(inst);
        return Optional.of(task);
    }
    
    /**
     * Add new create repo task to a task instance.
     * @param createdBy
     * @param paths
     * @param selectAll
     * @param subTaskName
     * @param retrievaltaskInstanceId
     * @return 
     */
    public Optional<SubRepoTask> addCreateRepoTaskToInstance(String createdBy, 
            String[] paths, boolean selectAll, 
            String subTaskName, String retrievaltaskInstanceId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromIdWithoutCache(retrievaltaskInstanceId);
        if (!opt.isPresent()) {
            LOG.warning("No retrieval task to add sub search task");
            return Optional.empty();
        }
        TaskInstance inst = opt.get();
        TaskTemplate template = taskManager.getTemplateFromId(inst.getParentTemplateId());
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template {0}", inst.getParentTemplateId());
            return Optional.empty();
        }      
        BaseCommand bc = inst.getCommand();
        if (!bc.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.warning("Not a retrieval task");
            return Optional.empty();
        }
        RetrievalSearchCommand rc = (RetrievalSearchCommand) bc;
        String folder = FileRepositoryDetails.getFolderPathForSubRepo(rc.getDataFolder(), template.getDisplayName(), inst.getCreated(), subTaskName);
        // Instead of search settings, the child command holds the chosen paths and the selectAll
        // flag together with the target folder.
        CreateSubRepoCommand ssc = new CreateSubRepoCommand(folder, paths, selectAll);
        // As in addSubSearchToInstance, no parent id is recorded.
        SubRepoTask task = new SubRepoTask(retrievaltaskInstanceId, ssc, subTaskName);
        inst.addsubRepoTask(task);
        taskManager.updateInstance(inst);
        return Optional.of(task);
    }
    
    /**
     * Add new create repo task to a sub search.
     * @param createdBy
     * @param paths
     * @param selectAll
     * @param subtaskName
     * @param retrievaltaskInstanceId
     * @param parentSubSearchId
     * @return 
     */    
    public Optional<SubRepoTask> addCreateRepoTaskToSubSearch(String createdBy, 
            String[] paths, boolean selectAll, 
            String subtaskName, String retrievaltaskInstanceId,
            String parentSubSearchId) {
        Optional<TaskInstance> opt = taskManager.getTaskInstanceFromIdWithoutCache(retrievaltaskInstanceId);
        if (!opt.isPresent()) {
            LOG.warning("No retrieval task to add sub search task");
            return Optional.empty();
        }
        TaskInstance inst = opt.get();
        TaskTemplate template = taskManager.getTemplateFromId(inst.getParentTemplateId());
        if (template == null) {
            LOG.log(Level.WARNING, "Failed to get task template {0}", inst.getParentTemplateId());
            return Optional.empty();
        }      
        BaseCommand bc = inst.getCommand();
        if (!bc.getCommandType().equals(BaseCommand.CommandType.RETRIEVAL)) {
            LOG.warning("Not a retrieval task");
            return Optional.empty();
        }
        RetrievalSearchCommand rc = (RetrievalSearchCommand) bc;
        String folder = FileRepositoryDetails.getFolderPathForSubRepo(rc.getDataFolder(), template.getDisplayName(), 
                inst.getCreated(), subtaskName);
        CreateSubRepoCommand ssc = new CreateSubRepoCommand(folder, paths, selectAll);
        // Mirrors addSubSearchToSubSearch but with a CreateSubRepoCommand. The parent id is stored
        // unchecked, and the instance is saved only after the append.
        SubRepoTask task = new SubRepoTask(retrievaltaskInstanceId, parentSubSearchId, ssc, subtaskName);
        inst.addsubRepoTask(task);
        taskManager.updateInstance(inst);
        return Optional.of(task);
    }
}
